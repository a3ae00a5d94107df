/*
 * Custom view that shows the screenshot scaled to fit the view, the overlay bitmap of finished
 * marks over it, and the pen path in progress on top. Touches become marks on that overlay bitmap.
 * Touch points are mapped into bitmap coordinates with the inverse of the transform draw uses, so
 * marks land on the pixels they appear over. Pen strokes build a smoothed path that is drawn into
 * the bitmap on release; spray stamps random gray noise patches along each move. It also keeps the
 * bounding box of raw touch points for OverlayLayout. setOverlayLayout and an overlay bitmap must
 * be in place before draw or any touch.
 */
package com.norvavo.android.ui.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class OverlayView extends View {
    /**
     * Minimum movement, in bitmap pixels, before the pen adds a segment. It is also used when the
     * finger lifts.
     */
    private static final float TOUCH_TOLERANCE = 4;
    
    /**
     * Supplies the screenshot, the current tool and the gesture detector.
     */
    private OverlayLayout overlayLayout;
     
    /**
     * Holds the finished marks. It is drawn into through bitmapCanvas and read directly by
     * OverlayLayout.
     */
    Bitmap bitmap;  
    private Canvas bitmapCanvas;
    private Path path;
    /**
     * mPaint is the red, 5 px, round-capped pen stroke. paint is used only for spray stamps.
     */
    private Paint mPaint;
    private Paint paint = new Paint();
    /**
     * The last touch point in bitmap coordinates, shared by pen and spray to know where the
     * previous segment ended.
     */
    private float mX, mY;
    
    /**
     * Kept in raw view coordinates, not bitmap coordinates.
     */
    Rect touchBounds;
    
    /**
     * A 5x5 tile that is refilled with fresh noise before each spray stamp.
     */
    private Bitmap noiseBitmap;
    
    public void setOverlayLayout(OverlayLayout overlayLayout) {
        this.overlayLayout = overlayLayout;
    }

    public OverlayView(Context context) {
        super(context);
        initView(context);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
    
    private void initView(Context context) {
        noiseBitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        
        path = new Path();
        mPaint = new Paint();
        
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5);

        touchBounds = new Rect();
        // The sentinels make the first touch's min and max replace them outright.
        clearBounds();
        
        setDrawingCacheEnabled(false);
    }
    
    public void init(int width, int height) {
        // Gives a blank, fully transparent overlay and a canvas drawing into it. Old marks are
        // dropped.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        bitmapCanvas = new Canvas(bitmap);
    }

    public void setOverlayBitmap(Bitmap newBitmap) {
        // With no screenshot set, nothing changes: the old bitmap and canvas stay.
        if (overlayLayout.screenshot != null) {
            if (newBitmap == null) {
                bitmap = Bitmap.createBitmap(overlayLayout.screenshot.getWidth(),
                        overlayLayout.screenshot.getHeight(), Bitmap.Config.ARGB_8888);
            } else {
                // Copying gives a mutable bitmap a Canvas can draw into, leaving the caller's
                // bitmap as it was.
                bitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            bitmapCanvas = new Canvas(bitmap);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.save();
        
        // The width check wins first: a bitmap wider than the view is scaled to the view's width
        // and centered vertically. For example, a 1080x1920 bitmap in a 540x1000 view scales by
        // 0.5 to 540x960 and moves down (1000-960)/2 = 20. Otherwise a too-tall bitmap is fitted
        // by height and centered horizontally. A bitmap that fits is drawn unscaled at the
        // top-left.
        if (bitmap.getWidth() > getWidth()) {
            canvas.translate(0, (getHeight() - (float) getWidth() / 
                bitmap.getWidth() * bitmap.getHeight()) / 2);
            canvas.scale((float) getWidth() / bitmap.getWidth(), 
                (float) getWidth() / bitmap.getWidth());
        } else if (bitmap.getHeight() > getHeight()) {
            canvas.translate((getWidth() - (float) getHeight() / 
                bitmap.getHeight() * bitmap.getWidth()) / 2, 0);
            canvas.scale((float) getHeight() / bitmap.getHeight(), 
                (float) getHeight() / bitmap.getHeight());
        }

        // The clip is in bitmap coordinates, so nothing is painted outside the image area.
        canvas.clipRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), Region.Op.INTERSECT);
        
        // Order matters: the screenshot goes underneath, then the saved marks, then the live
        // stroke on top. The screenshot must be non-null here.
        canvas.drawBitmap(overlayLayout.screenshot, 0, 0, null);
        canvas.drawBitmap(bitmap, 0, 0, null);
        
        canvas.drawPath(path, mPaint);
        
        canvas.restore();
    }
    
    private void touchStart(float x, float y) {
        // Starting a stroke discards any unfinished path.
        path.reset();
        path.moveTo(x, y);
        mX = x;
        mY = y;
    }
    
    private void touchMove(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        // Moves shorter than the tolerance on both axes are skipped without updating mX and mY, so
        // small moves add up until one reaches 4. Each segment is a quadratic curve through the
        // previous point to the midpoint. For example, from (0,0) to (10,0) the control point is
        // (0,0) and the end is (5,0).
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            path.quadTo(mX, mY, (x + mX) / 2f, (y + mY) / 2f);
            mX = x;
            mY = y;
        }
    }
    
    private void touchUp(float x, float y) {
        // Commits unless the release is within tolerance of the last point and the path is empty.
        // The path is closed at the last accepted point, not the release point. It is then drawn
        // into the bitmap and reset so draw stops showing it separately.
        if (!(Math.hypot(mX - x, mY - y) < TOUCH_TOLERANCE) || !path.isEmpty()) {
            path.lineTo(mX, mY);
            
            bitmapCanvas.drawPath(path, mPaint);
            
            path.reset();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the detector whatever the tool, so taps toggle the header even while
        // drawing.
        overlayLayout.gestureDetector.onTouchEvent(event);
        
        float x = event.getX();
        float y = event.getY();
        
        // Every action widens the bounds, including up and cancel, for both tools.
        touchBounds.left = Math.min(touchBounds.left, (int) x);
        touchBounds.top = Math.min(touchBounds.top, (int) y);
        touchBounds.right = Math.max(touchBounds.right, (int) x);
        touchBounds.bottom = Math.max(touchBounds.bottom, (int) y);
        
        // This inverts draw's transform: shift back by the centering offset, then scale by the
        // reciprocal. With a 1080x1920 bitmap in a 540x1000 view, the touch (100,120) becomes
        // (100,100), then (200,200). When the bitmap fits, the matrix stays identity.
        Matrix matrix = new Matrix();
        
        if (bitmap.getWidth() > getWidth()) {
            matrix.preScale((float) bitmap.getWidth() / getWidth(), (float) bitmap.getWidth() / getWidth());
            matrix.preTranslate(0, -(getHeight() - (float) getWidth() / bitmap.getWidth() * bitmap.getHeight()) / 2);
        } else if (bitmap.getHeight() > getHeight()) {
            matrix.preScale((float) bitmap.getHeight() / getHeight(), (float) bitmap.getHeight() / getHeight());
            matrix.preTranslate(-(getWidth() - (float) getHeight() / bitmap.getHeight() * bitmap.getWidth()) / 2, 0);
        }
        
        float actualPoint[] = new float[]{x , y};
        matrix.mapPoints(actualPoint);
        
        // The pen handles every event and returns here. The mX and mY update at the end of this
        // method runs only for spray.
        if (overlayLayout.currentTool == OverlayLayout.DrawingTool.PEN) {
            // getAction also carries a pointer index for extra fingers, so those pointer events
            // match no case and only the first finger draws.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart(actualPoint[0], actualPoint[1]);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove(actualPoint[0], actualPoint[1]);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchUp(actualPoint[0], actualPoint[1]);
                    invalidate();
                    break;
            }
            
            return true;
        }
        
        
        // Spray stamps only on moves. A down event just records its point below, so the first move
        // stamps back toward it.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Random random = new Random(System.currentTimeMillis());
            int stampHalfSize = 30;
            
            paint.setAntiAlias(false);
            
            // For example, a 75 px move gives ceil(max(1, 2.5)) = 3 stamps, at fractions 0, 1/3
            // and 2/3 from the current point toward the previous one. A zero-length move still
            // stamps once at the current point.
            float curLength = (float) Math.hypot(mX - actualPoint[0], mY - actualPoint[1]);
            float steps = (float) Math.ceil(Math.max(1, curLength / stampHalfSize));
            
            // Stamp a freshly randomized gray noise patch along the segment from the previous point
            for (int i = 0; i < steps; i++) {
                for (int x1 = 0; x1 < 5; x1++) {
                    for (int y1 = 0; y1 < 5; y1++) {
                        // Gray levels range from 100 to 249.
                        int degree = random.nextInt(150) + 100;
                        noiseBitmap.setPixel(x1, y1, Color.rgb(degree, degree, degree));
                    }
                }
                
                int drawX = (int) (actualPoint[0] + (i/steps) * (mX - actualPoint[0]));
                int drawY = (int) (actualPoint[1] + (i/steps) * (mY - actualPoint[1]));
                
                // The tile is stretched into a 60x60 square centered on the step point.
                // Anti-aliasing is off, so the noise stays blocky.
                bitmapCanvas.drawBitmap(noiseBitmap,
                    new Rect(0, 0, noiseBitmap.getWidth() - 1, noiseBitmap.getHeight() - 1),
                    new RectF(drawX - stampHalfSize, drawY - stampHalfSize,
                        drawX + stampHalfSize, drawY + stampHalfSize), paint);
            }

            invalidate();
        }

        // Saved for every non-pen event, including down and up, so the next move's segment starts
        // from here.
        mX = actualPoint[0];
        mY = actualPoint[1];
        
        return true;
    }
    
    public void clearBounds() {
        // getOverlayBounds checks left against Integer.MAX_VALUE to mean no touches.
        touchBounds.left = Integer.MAX_VALUE;
        touchBounds.top = Integer.MAX_VALUE;
        touchBounds.right = Integer.MIN_VALUE;
        touchBounds.bottom = Integer.MIN_VALUE;
    }
    
    public void clear() {
        clearBounds();
        // CLEAR mode makes every overlay pixel transparent so the screenshot shows through.
        // postInvalidate can be called off the UI thread.
        bitmapCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        path.reset();
        postInvalidate();
    }
}
