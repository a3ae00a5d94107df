/*
 * A RatingBar whose rating never goes below the floor of zero: setRating clamps each value it
 * gets, and each dispatched touch event applies that clamp again.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RatingBar;

public class ApplauseRatingBar extends RatingBar {

    private final float minRating = 0;

    public ApplauseRatingBar(final Context context){
        super(context, null, 0);
    }

    public ApplauseRatingBar(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ApplauseRatingBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setRating(final float rating) {
        super.setRating(Math.max(rating, minRating));
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        final boolean result = super.dispatchTouchEvent(event);
        // Passes the rating the touch left back through setRating, so the floor also holds for
        // ratings changed by touch.
        setRating(getRating());
        return result;
    }
}
