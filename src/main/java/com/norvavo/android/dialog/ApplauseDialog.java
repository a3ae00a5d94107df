/*
 * Provides the base for full-screen overlay dialogs: a FrameLayout added straight to the window
 * manager, holding a background view with the inflated content layout centred on it. The
 * constructor builds the views through attachViews, which subclasses extend to look up their own
 * views. show adds the layout to the window and dismiss removes it. A tap on the background or the
 * back key runs the dismiss listener and then dismisses. When both width and height change after a
 * first layout, the dialog rebuilds itself and carries subclass state from saveState to
 * restoreState.
 */
package com.norvavo.android.dialog;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class ApplauseDialog extends FrameLayout {
    /**
     * Defaults to true, so background taps close the dialog unless a caller turns this off.
     */
    private boolean dismissOnClickOutside = true;

    /**
     * Runs before removal on a background tap or a back key down, not when dismiss() is called
     * directly.
     */
    PopupWindow.OnDismissListener onDismissListener;

    public void setOnDismissListener(final PopupWindow.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	public boolean getDismissOnClickOutside() {
        return dismissOnClickOutside;
    }

    public void setDismissOnClickOutside(final boolean dismissOnClickOutside) {
        this.dismissOnClickOutside = dismissOnClickOutside;
    }

    /**
     * The layout inflated on every attachViews call, including each rotation rebuild.
     */
    private int resId;

    protected final Application application;

    final WindowManager windowManager;

    private final Handler uiHandler;

    /**
     * A subclass override of attachViews runs from here, before that subclass's constructor body
     * has set its own fields.
     */
    public ApplauseDialog(final Context context, final int resId) {
        super(context);
        this.resId = resId;
        application = (Application) context.getApplicationContext();
        windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        attachViews();
        // Bound to the looper of the thread that constructs the dialog; rotate posts its rebuild
        // there.
        uiHandler = new Handler(Looper.myLooper());
    }

    void attachViews() {
        // Clears the old children so a rebuild does not stack a second background and content.
        removeAllViews();

        FrameLayout background = new FrameLayout(application);
        background.setBackgroundColor(Color.parseColor("#7F000000"));

        View content = LayoutInflater.from(application).inflate(resId, null);

        addView(background);
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // setMargins takes pixels, so the gap around the content is 20 px on each side whatever
        // the screen density.
        params.setMargins(20, 20, 20, 20);
        addView(content, params);

        background.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dismissOnClickOutside) {
                	if (onDismissListener != null) {
						onDismissListener.onDismiss();
					}

                	// Runs after the listener, matching the order used for the back key.
                	dismiss();
                }
            }
        });
        // swallow clicks so they don't reach the background
        content.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero old size marks the first layout rather than a change, so nothing is rebuilt.
        if (oldh == 0 || oldw == 0)
            return;
        // Both sides must change, as in 1080x1920 to 1920x1080. A change in one side only, such as
        // a height that shrinks alone, does not rebuild.
        if ((w != oldw) && (h != oldh))
            rotate();
    }

    void rotate() {
        // Posted 10 ms later, so the rebuild runs outside the layout pass that reported the new
        // size. State is saved before dismiss and restored only after show, because subclass show
        // methods refill their fields.
        this.uiHandler.postDelayed(new Runnable() {
            public void run() {
                Bundle b = saveState();

                dismiss();
                attachViews();
                show();

                restoreState(b);
            }
        }, 10L);
    }

    /**
     * Returns an empty bundle that subclasses extend with their own values.
     */
    protected Bundle saveState() {
        return new Bundle();
    }

    protected void restoreState(final Bundle state) {
    }

    public void show() {
        // The dialog fills the whole window with a transparent pixel format, so only its own views
        // draw over the app.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0);
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        params.format = PixelFormat.TRANSPARENT;
        windowManager.addView(this, params);
    }

    public void dismiss() {
        try {
            // removeViewImmediate throws when the view is not attached. Swallowing that lets
            // dismiss run more than once, as on the key down and key up of one back press.
            windowManager.removeViewImmediate(this);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // As with a tap outside, the dismiss listener runs before the dialog is removed; only on
            // the key down, so the key up of the same press does not run it again.
            if (onDismissListener != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                onDismissListener.onDismiss();
            }
            // Reached on both the down and the up of a back press; the second dismiss finds the
            // view already removed.
            dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
