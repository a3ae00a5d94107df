/*
 * A view whose drawing is handed entirely to the attached ApplauseView's takeScreenshot, so
 * setView must be called before the first draw.
 */
package com.norvavo.android.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class CustomViewWrapper extends View {

    private ApplauseView view;


    public CustomViewWrapper(Context context) {
        super(context);
    }


    @Override
    public void draw(Canvas canvas) {
        this.view.takeScreenshot(canvas);
    }


    public ApplauseView getView() {
        return view;
    }

    public void setView(ApplauseView view) {
        this.view = view;
    }

}
