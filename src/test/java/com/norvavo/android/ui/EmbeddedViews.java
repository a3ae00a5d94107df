package com.norvavo.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norvavo.android.ui.util.ApplauseView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Views that an app may show and that the library's screenshots treat on their own paths: a GL
 * surface, and a view of the app's that implements ApplauseView. The host app has neither, so the
 * start ("embed gl|applause") and the tests put one on the top screen, as such an app would.
 */
public final class EmbeddedViews {

    private EmbeddedViews() {
    }

    /** Puts a view of the kind at the bottom of the activity's content: gl on the left, applause on the right. */
    public static View embed(Activity activity, String kind) {
        // Any kind other than "gl" gives a Painted view.
        boolean gl = kind.equals("gl");
        // Each view is 150×100 px, in the bottom-left or bottom-right corner, so a screenshot can
        // show both.
        View view = gl ? gl(activity) : new Painted(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                new FrameLayout.LayoutParams(150, 100, Gravity.BOTTOM | (gl ? Gravity.LEFT : Gravity.RIGHT)));
        return view;
    }

    private static GLSurfaceView gl(Context context) {
        GLSurfaceView view = new GLSurfaceView(context);
        // A GLSurfaceView needs its renderer before it is attached to a window.
        view.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // Every frame is cleared to blue, which tells GL content apart from Painted's grey
                // and magenta.
                gl.glClearColor(0f, 0f, 1f, 1f);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            }
        });
        return view;
    }

    /** Grey on the screen; for a screenshot it draws itself magenta, with its name. */
    public static class Painted extends View implements ApplauseView {

        public Painted(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.GRAY);
        }

        @Override
        public void takeScreenshot(Canvas canvas) {
            // Magenta appears only on the takeScreenshot path. Grey in a screenshot would mean the
            // view was drawn through onDraw.
            canvas.drawColor(Color.MAGENTA);
            Paint paint = new Paint();
            paint.setTextSize(20);
            canvas.drawText("ApplauseView", 10, 50, paint);
        }
    }
}
