/*
 * Builds the screenshot annotation screen: inflates the overlay layout, links its OverlayView back
 * to this object, and wires the tool buttons. It holds state the view reads directly: the
 * screenshot bitmap, the selected drawing tool and a gesture detector that the view feeds every
 * touch. The pen and spray buttons switch currentTool, and the eraser wipes the drawing. Single
 * taps fade the header and toolbar in or out together. Set the screenshot before calling
 * setOverlayBitmap, and give the view an overlay bitmap before it is drawn, since sizing and
 * drawing read both.
 */
package com.norvavo.android.ui.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.norvavo.android.R;

public class OverlayLayout implements GestureDetector.OnGestureListener {
    
    private ViewGroup content;
    private OverlayView overlayView;
    /**
     * Package-private so OverlayView can draw it under the marks and size a blank overlay from it.
     */
    Bitmap screenshot;
    /**
     * Read by OverlayView on every touch to choose between building a pen path and stamping spray
     * noise.
     */
    DrawingTool currentTool = DrawingTool.PEN;
    /**
     * OverlayView passes every touch to this detector. Of its callbacks, only onSingleTapUp does
     * anything.
     */
    GestureDetector gestureDetector = new GestureDetector(this);
    
    /**
     * The header and toolbar are always faded in and out together by onSingleTapUp.
     */
    ViewGroup header;
    ViewGroup toolbar;
    
    private ImageButton eraser;
    private ImageButton pen;
    private ImageButton spray;
    
    public OverlayLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        content = (ViewGroup) inflater.inflate(R.layout.applause_overlay, null);
        
        overlayView = (OverlayView) content.findViewById(R.id.applause_overlay);
        // The view dereferences this link in setOverlayBitmap, draw and onTouchEvent, so it must
        // be set before any of them runs.
        overlayView.setOverlayLayout(this);
        
        header = (ViewGroup) content.findViewById(R.id.applause_overlay_header);
        toolbar = (ViewGroup) content.findViewById(R.id.applause_overlay_toolbar);
        
        eraser = (ImageButton) content.findViewById(R.id.applause_overlay_eraser);
        // The eraser only wipes marks and bounds. The selected tool stays as it was.
        eraser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clear();
            }
        });
        
        pen = (ImageButton) content.findViewById(R.id.applause_overlay_pencil);
        pen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Pen and spray are kept mutually exclusive: selecting one deselects the other.
                pen.setSelected(true);
                spray.setSelected(false);
                
                currentTool = DrawingTool.PEN;
            }
        });
        // The start state shows pen selected, matching the field's default tool.
        pen.setSelected(true);
        currentTool = DrawingTool.PEN;
        
        spray = (ImageButton) content.findViewById(R.id.applause_overlay_spray);
        spray.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pen.setSelected(false);
                spray.setSelected(true);
                
                currentTool = DrawingTool.SPRAY;
            }
        });
    }

    public void setScreenshotBitmap(Bitmap screenshot) {
        this.screenshot = screenshot;
        
        // Redrawing shows the new screenshot under the existing overlay, which is not resized.
        overlayView.invalidate();
    }

    public View getContentView() {
        return content;
    }
    
    public Bitmap getOverlayBitmap() {
        // Returns the view's live bitmap, so later strokes change what the caller holds.
        return overlayView.bitmap;
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        // A non-null bitmap is copied into a mutable ARGB_8888 bitmap, but only when a screenshot
        // is set. For null, a blank transparent overlay sized to the screenshot is made, and here
        // screenshot must be non-null or getWidth throws.
        overlayView.setOverlayBitmap(bitmap);
        if (bitmap == null) {
            overlayView.init(screenshot.getWidth(), screenshot.getHeight());
        }
        overlayView.invalidate();
    }

    public Rect getTouchBounds() {
        // This is the view's live Rect in raw view coordinates, updated by every touch.
        return overlayView.touchBounds;
    }
    
    public String getOverlayBounds() {
        // A left of Integer.MAX_VALUE is the sentinel clearBounds leaves, meaning nothing has been
        // touched since the last clear.
        if (overlayView.touchBounds.left == Integer.MAX_VALUE) {
            return null;
        }
        // Format is left_top_width_height in view coordinates, e.g. left 10, right 110, top 20,
        // bottom 70 gives "10_20_100_50".
        StringBuffer buffer = new StringBuffer();
        buffer.append(overlayView.touchBounds.left);
        buffer.append("_");
        buffer.append(overlayView.touchBounds.top);
        buffer.append("_");
        buffer.append(overlayView.touchBounds.width());
        buffer.append("_");
        buffer.append(overlayView.touchBounds.height());
        return buffer.toString();
    }

    public void clear() {
        // Resets the touch bounds as well as the marks, so getOverlayBounds returns null
        // afterwards.
        overlayView.clear();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // OverlayView ignores the detector's return values and always handles the touch itself, so
        // these false results change nothing.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) { }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) { }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A non-null animation means a fade is still running, and taps during a fade are ignored.
        // Both onAnimationEnd handlers clear it.
        if (header.getAnimation() == null) {
            if (header.getVisibility() == View.GONE) {
                // Fades from transparent to opaque over 500 ms. Fill-after keeps the final alpha
                // once it ends.
                AlphaAnimation animation = new AlphaAnimation(0, 1);
                animation.setDuration(500);
                animation.setFillEnabled(true);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Visibility flips to VISIBLE when the fade actually starts, so the views
                        // appear as the alpha ramps up.
                        header.setVisibility(View.VISIBLE);
                        toolbar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clearing the finished animation lets the next tap pass the
                        // getAnimation() check.
                        header.setAnimation(null);
                        toolbar.setAnimation(null);
                    }
                });

                header.startAnimation(animation);
                toolbar.startAnimation(animation);
            }
            // The fade in makes the header VISIBLE only in onAnimationStart, at the next frame, so
            // on the tap that starts it the header is still GONE here and this branch does not run.
            if (header.getVisibility() == View.VISIBLE) {
                // Fades from opaque to transparent over 500 ms, the mirror of the fade in.
                AlphaAnimation animation = new AlphaAnimation(1, 0);
                animation.setDuration(500);
                animation.setFillEnabled(true);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GONE is set only at the end so the fade stays visible. Clearing both
                        // animations lets the next tap fade them back in.
                        header.setVisibility(View.GONE);
                        header.setAnimation(null);
                        toolbar.setVisibility(View.GONE);
                        toolbar.setAnimation(null);
                    }
                });

                header.startAnimation(animation);
                toolbar.startAnimation(animation);
            }
        }
        return false;
    }
    
    public Bitmap getScreenshotBitmap() {
        return screenshot;
    }
    
    /**
     * Selects how OverlayView turns a touch move into marks.
     */
    enum DrawingTool {
        PEN,
        SPRAY
    }
}
