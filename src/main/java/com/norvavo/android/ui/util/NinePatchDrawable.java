/*
 * Draws a bitmap nine-patch style: the source carries a one-pixel frame whose black pixels on the
 * top row and left column mark the stretchable band. The constructor strips the frame, measures
 * the fixed corner sizes into borders and cuts the stripped bitmap into nine source rectangles.
 * setBounds lays out nine matching destination rectangles for the new size. draw copies each patch
 * into its destination, so setBounds must run before draw.
 */
package com.norvavo.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class NinePatchDrawable extends Drawable {

    Rect[] bounds;
    Rect[] dsts;
    private Bitmap bitmap;
    Paint paint;
    private Rect borders;

    public NinePatchDrawable(Bitmap itemBitmap){

        bounds = new Rect[9];
        dsts = new Rect[9];
        paint = new Paint();
        // With antialiasing and filtering off, stretched patches are scaled by nearest-neighbour
        // sampling and keep hard pixel edges.
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        paint.setShader(null);

        // borders and bounds are in this stripped bitmap's coordinates, which sit one pixel left
        // of and above the source's, hence the x - 1 and y - 1 below.
        bitmap = Bitmap.createBitmap(itemBitmap, 1, 1, itemBitmap.getWidth()-2, itemBitmap.getHeight()-2);

        borders = new Rect();

        int x, y;


        // --------COMPUTE PATCH LOCATIONS-------
        // X-axis, black marks top
        for(x = 1; x < itemBitmap.getWidth() - 1; x++){
            if(itemBitmap.getPixel(x,0) == Color.BLACK){
                borders.left = x - 1;
                break;
            }
        }
        // Starts at the first black column. If there is no black mark, this loop does not run and
        // left and right stay 0, making the whole image the stretched centre.
        for(; x < itemBitmap.getWidth() - 1; x++){
            if(itemBitmap.getPixel(x,0) != Color.BLACK){
                // Example: source width 12 with black at x 4 to 7 gives left 3 and right 10 - 8 +
                // 1 = 3, so stripped columns 3 to 6 stretch.
                borders.right = bitmap.getWidth() - x + 1;
                break;
            }
        }

        for(y = 1; y < itemBitmap.getHeight() - 1; y++){
            if(itemBitmap.getPixel(0,y) == Color.BLACK){
                borders.top = y - 1;
                break;
            }
        }

        for(; y < itemBitmap.getHeight() - 1; y++){
            if(itemBitmap.getPixel(0,y) != Color.BLACK){
                borders.bottom = bitmap.getHeight() - y + 1;
                break;
            }
        }

        //-------------SETUP BOUNDS-----------------
        bounds[0] = new Rect(                       0,                      0, borders.left,                            borders.top);
        bounds[1] = new Rect(           borders.left,                       0, bitmap.getWidth() - borders.right,       borders.top);
        bounds[2] = new Rect(bitmap.getWidth() - borders.right,             0, bitmap.getWidth(),                       borders.top);

        bounds[3] = new Rect(                       0,                      borders.top, borders.left,                  bitmap.getHeight() - borders.bottom);
        bounds[4] = new Rect(           borders.left,                       borders.top, bitmap.getWidth() - borders.right,         bitmap.getHeight() - borders.bottom);
        bounds[5] = new Rect(bitmap.getWidth() - borders.right,             borders.top, bitmap.getWidth(),                         bitmap.getHeight() - borders.bottom);

        bounds[6] = new Rect(                       0,                      bitmap.getHeight() - borders.bottom, borders.left,                  bitmap.getHeight());
        bounds[7] = new Rect(           borders.left,                       bitmap.getHeight() - borders.bottom, bitmap.getWidth() - borders.right, bitmap.getHeight());
        bounds[8] = new Rect(bitmap.getWidth() - borders.right,             bitmap.getHeight() - borders.bottom, bitmap.getWidth(),         bitmap.getHeight());

    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Destinations are laid out from 0,0 over width w and height h. Corners keep their source
        // size and only the middle row and column scale; for example, w 100 with left and right 3
        // gives a top edge from 3 to 97.
        int w = right - left;
        int h = bottom - top;

        dsts[0] = new Rect(                       0,                      0, borders.left,                            borders.top);
        dsts[1] = new Rect(           borders.left,                       0, w - borders.right,       borders.top);
        dsts[2] = new Rect(w - borders.right,             0, w,                       borders.top);

        dsts[3] = new Rect(                       0,                      borders.top, borders.left,                  h - borders.bottom);
        dsts[4] = new Rect(           borders.left,                       borders.top, w - borders.right,         h - borders.bottom);
        dsts[5] = new Rect(w - borders.right,             borders.top, w,                         h - borders.bottom);

        dsts[6] = new Rect(                       0,                      h - borders.bottom, borders.left,                  h);
        dsts[7] = new Rect(           borders.left,                       h - borders.bottom, w - borders.right, h);
        dsts[8] = new Rect(w - borders.right,             h - borders.bottom, w,         h);
    }

    @Override
    public void draw(Canvas canvas) {
        // drawBitmap scales each patch from its source rectangle to its destination rectangle.
        for(int i = 0; i < 9; i++){
            canvas.drawBitmap(bitmap, bounds[i], dsts[i], paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
