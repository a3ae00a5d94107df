/*
 * Shows a generic message dialog on top of the base overlay, with an optional title, body and up
 * to two buttons, each set from a string resource id. attachViews hides all four views. Each
 * setter records its resource id (and listener), fills the view and makes it visible. show
 * re-applies every recorded id above zero once the base has added the overlay, so content set
 * before a rotation rebuild comes back on the fresh views.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvavo.android.R;

public class AlertDialog extends ApplauseDialog {

    /**
     * These are assigned in attachViews, which the base constructor runs before this class's
     * constructor body. They have no initializers, so those assignments are not overwritten
     * afterwards.
     */
    TextView title;
    TextView body;
    Button positiveBtn;
    Button negativeBtn;

    /**
     * Zero means not set. show re-applies only ids above zero, so a part whose setter was never
     * called stays hidden.
     */
    private int titleResId;
    private int bodyResId;
    private int positiveBtnResId;
    private int negativeBtnResId;

    /**
     * Kept so show can bind the same listeners again to the buttons created by a rebuild.
     */
    private OnClickListener positiveBtnOnClickListener;
    private OnClickListener negativeBtnOnClickListener;

    public AlertDialog(final Context context) {
        super(context, R.layout.applause_dialog_generic);
    }
    
    @Override
    public void show() {
        super.show();

        if (titleResId > 0) {
            setTitleText(titleResId);
        }
        if (bodyResId > 0) {
            setBodyText(bodyResId);
        }
        if (positiveBtnResId > 0) {
            setPositiveButton(positiveBtnResId, positiveBtnOnClickListener);
        }
        if (negativeBtnResId > 0) {
            setNegativeButton(negativeBtnResId, negativeBtnOnClickListener);
        }
    }

    @Override
    void attachViews() {
        super.attachViews();

        title = (TextView) findViewById(R.id.applause_generic_dialog_title);
        // Every part starts hidden, so only the parts given a setter appear.
        title.setVisibility(GONE);

        body = (TextView) findViewById(R.id.applause_generic_dialog_body);
        body.setVisibility(GONE);

        positiveBtn = (Button) findViewById(R.id.applause_generic_dialog_positive_btn);
        positiveBtn.setVisibility(GONE);

        negativeBtn = (Button) findViewById(R.id.applause_generic_dialog_negative_btn);
        negativeBtn.setVisibility(GONE);

    }

    public void setTitleText(final int resId) {
        titleResId = resId;
        title.setText(resId);
        title.setVisibility(VISIBLE);
    }

    public void setBodyText(final int resId) {
        bodyResId = resId;
        body.setText(resId);
        body.setVisibility(VISIBLE);
    }

    public void setPositiveButton(final int resId, final OnClickListener onClickListener) {
        positiveBtnResId = resId;
        positiveBtnOnClickListener = onClickListener;
        // A null listener is rejected with IllegalArgumentException before the button is filled or
        // shown.
        if (onClickListener == null)
            throw new IllegalArgumentException("Button onClickListener can't be null");
        positiveBtn.setText(resId);
        positiveBtn.setVisibility(VISIBLE);
        positiveBtn.setOnClickListener(onClickListener);
    }

    public void setNegativeButton(final int resId, final OnClickListener onClickListener) {
        negativeBtnResId = resId;
        negativeBtnOnClickListener = onClickListener;
        if (onClickListener == null)
            throw new IllegalArgumentException("Button onClickListener can't be null");
        negativeBtn.setText(resId);
        negativeBtn.setVisibility(VISIBLE);
        negativeBtn.setOnClickListener(onClickListener);
    }
}
