/*
 * A view that stands in for a GLSurfaceView when the screen is captured. Each draw asks the
 * attached GLSurfaceViewWrapper for the GL pixels on the GL rendering thread, blocks until that
 * thread answers, and copies the pixels onto the canvas. With no wrapper or no pixels it draws a
 * framed "OpenGL" placeholder instead. The GL view is set GONE after every draw, and setGlView
 * must have been called before drawing.
 */
package com.norvavo.android.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.norvavo.android.instrumentations.GLSurfaceViewWrapper;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.LibLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class OpenGLViewWrapper extends View {

    private static final String TAG = OpenGLViewWrapper.class.getSimpleName();

    private GLSurfaceView glView;
    private Paint borderPaint;
    private Paint watermarkPaint;

    GLSurfaceViewWrapper glWrapper;


    public OpenGLViewWrapper(Context context) {
        super(context);

        this.borderPaint = new Paint();
        // Half-transparent black one-pixel outline for the placeholder frame.
        this.borderPaint.setARGB(128, 0, 0, 0);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(1.0f);

        this.watermarkPaint = new Paint();
        this.watermarkPaint.setTextAlign(Paint.Align.CENTER);
        this.watermarkPaint.setLinearText(true);
        // Half-transparent grey monospace text, centred horizontally on the x given to drawText.
        this.watermarkPaint.setARGB(128, 64, 64, 64);
        this.watermarkPaint.setTypeface(Typeface.MONOSPACE);
        this.watermarkPaint.setTextSize(24.0f);
    }


    @Override
    public void draw(Canvas canvas) {
        drawGLView(glView, canvas);
        // Runs after every capture attempt, successful or not, so the surface stays hidden once
        // this wrapper has drawn.
        glView.setVisibility(View.GONE);
    }


    public GLSurfaceView getGlView() {
        return glView;
    }

    public void setGlView(GLSurfaceView glView) {
        this.glView = glView;
    }

    public void setWrapper(GLSurfaceViewWrapper glSurfaceViewWrapper) {
        this.glWrapper = glSurfaceViewWrapper;
    }


    private void drawGLView(GLSurfaceView glView, Canvas canvas) {
        int location[] = new int[2];
        glView.getLocationOnScreen(location);


        LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
        boolean glCaptured = overlayGLSurfaceContent(glView, canvas);

        if (!glCaptured) {
            overlayGLWatermark(canvas);
        }
    }

    private void overlayGLWatermark(Canvas canvas) {
        LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");
        Rect textRect = new Rect(0, 0, getWidth(), getHeight());
        // Example: a 200 by 100 view gives a frame from 4,4 to 196,96 and text centred at x 100
        // with its baseline at y 50, so the text sits above centre.
        textRect.inset(4, 4);
        canvas.drawRect(textRect, this.borderPaint);
        canvas.drawText("OpenGL", textRect.left + textRect.width() / 2,
                textRect.top + textRect.height() / 2, this.watermarkPaint);
    }

    /**
     * @param glView The surface view to overlay
     * @param canvas The canvas to overlay the view on top of
     * @return Whether screen shot was captured
     */
    private boolean overlayGLSurfaceContent(final GLSurfaceView glView, final Canvas canvas) {
        boolean screenshotCaptured = false;
        if (glView == null) {
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        }

        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }

        final GLSurfaceViewWrapper wrapper = this.glWrapper;

        if (wrapper == null) {
            // Without a GL wrapper the screenshot cannot be captured
            LibLog.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
        } else {
            LibLog.v(TAG, "Waiting for GL rendering pass...");
            // Switches to on-demand rendering and requests one frame; the queued task restores the
            // previous mode on the GL thread.
            final int previousRenderMode = glView.getRenderMode();
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            glView.requestRender();
            final CountDownLatch latch = new CountDownLatch(1);
            // The flag carries the result across threads; counting the latch down after setting it
            // makes the value visible to the waiting thread.
            final AtomicBoolean screenshotTaken = new AtomicBoolean();
            // The task runs on the GLSurfaceView's rendering thread and draws onto the caller's
            // canvas from there while the caller waits.
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    LibLog.d(TAG, "Frame rendered; attempting to read pixels...");
                    glView.setRenderMode(previousRenderMode);
                    Bitmap pixels = wrapper.savePixels();
                    if (pixels != null) {
                        LibLog.v(TAG, "OpenGL pixels read successfully");
                        // Source and destination are both the bitmap's full size at 0,0, so the
                        // pixels are copied unscaled.
                        canvas.drawBitmap(pixels, new Rect(0, 0, pixels.getWidth(), pixels.getHeight()), new Rect(0, 0, pixels.getWidth(), pixels.getHeight()), null);
                        screenshotTaken.set(true);
                    } else {
                        LibLog.i(TAG, "Could not read OpenGL pixels");
                        screenshotTaken.set(false);
                    }
                    latch.countDown();
                }
            });
            // Blocks the drawing thread until the GL task counts the latch down.
            Common.waitOnLatch(latch);
            screenshotCaptured = screenshotTaken.get();
        }

        return screenshotCaptured;
    }

}
