/*
 * Lets a view draw its own screenshot onto a supplied canvas.
 */
package com.norvavo.android.ui.util;

import android.graphics.Canvas;

public interface ApplauseView {

    void takeScreenshot(Canvas canvas);

}
