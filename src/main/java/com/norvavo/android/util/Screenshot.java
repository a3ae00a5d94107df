package com.norvavo.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Methods for screenshot taking.
 */
public class Screenshot implements Serializable {
    private static final long serialVersionUID = -5715713639640167236L;
    
    /**
     * Taken screenshot files.
     */
    List<File> files;
    
    /**
     * Screenshot total width.
     */
    int width;
    
    /**
     * Screenshot total height.
     */
    int height;
    
    /**
     * Sole constructor.
     */
    private Screenshot() {
        files = new ArrayList<File>();
    }
    
    /**
     * Take a screenshot of specified views.
     * @param views Views to be screenshotted.
     * @return Screenshot object.
     * @throws IOException When an I/O error occurs.
     */
    public static Screenshot take(final View[] views) throws IOException {
        // Only the first view sets the screenshot size; the other views are drawn over it in array
        // order.
        View view = views[0];
        int width = view.getWidth();
        int height = view.getHeight();
        Screenshot screenshot = new Screenshot();
        screenshot.width = view.getWidth();
        screenshot.height = view.getHeight();
        // Retries with smaller tiles until the bitmap allocation succeeds. Each retry halves the
        // larger side, e.g. 1080x1920 goes to 1080x960, then 540x960.
        for (;;) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Integer division: when the view size is not a multiple of the tile size, the
                // right and bottom edges are never captured.
                for (int y = 0; y < view.getHeight() / height; y++) {
                    for (int x = 0; x < view.getWidth() / width; x++) {
                        canvas.save();
                        canvas.translate(-x * width, -y * height);
                        for (int i = 0; i < views.length; i++) {
                            // Views are offset so that each is aligned with the bottom right of
                            // the screenshot; each view's offset is undone before the next one.
                            canvas.save();
                            canvas.translate(screenshot.width - views[i].getWidth(), screenshot.height - views[i].getHeight());
                            views[i].draw(canvas);
                            canvas.restore();
                        }
                        canvas.restore();
                        File file = File.createTempFile("scr", null);
                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        screenshot.files.add(file);
                    }
                }
                bitmap.recycle();
                break;
            } catch (OutOfMemoryError e) {
                // Gives up only once the tile is under 16 pixels, so an unrecoverable
                // OutOfMemoryError still reaches the caller.
                if (width * height < 16) {
                    throw e;
                }
                if (width > height) {
                    width /= 2;
                } else {
                    height /= 2;
                }
            }
        }
        return screenshot;
    }
    
    /**
     * Get bitmap with current screenshot files merged together.
     * @return Full merged screenshot bitmap.
     */
    public Bitmap get() {
        // The first file sets the tile size; all tiles are assumed to share it, in row-major order
        // as written by take.
        Bitmap part = BitmapFactory.decodeFile(files.get(0).getAbsolutePath());
        int width = part.getWidth();
        int height = part.getHeight();
        part.recycle();
        // The merged bitmap is not recycled here; the caller owns it.
        Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int i = 0;
        for (int y = 0; y < this.height / height; y++) {
            for (int x = 0; x < this.width / width; x++) {
                part = BitmapFactory.decodeFile(this.files.get(i).getAbsolutePath());
                canvas.drawBitmap(part, x * width, y * height, paint);
                i++;
            }
        }
        return bitmap;
    }
    
    /**
     * Clear current screenshot dimensions and remove taken screenshot files.
     */
    public void clear() {
        for (File f : files) {
            f.delete();
        }
        files.clear();
        width = 0;
        height = 0;
    }
}
