/*
 * An abstract FrameLayout card that inflates view_timeitem into itself and exposes top, center and
 * bottom texts, a title and a right start button. Every constructor calls init, which looks up the
 * child views, routes right-button taps to an optional OnTimeButtonClickListener and then calls
 * initInternal as the subclass hook. Subclasses fill the regions from their entry in updateEntry.
 * The text setters hide a region as INVISIBLE, which keeps its space, on null or empty text
 * instead of clearing it.
 */
package at.jaldatec.android.arbeitszeit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import at.jaldatec.android.arbeitszeit.R;

public abstract class PMTimeView extends FrameLayout {
    private Context mContext;
    protected TextView mTopText;
    protected TextView mBottomText;
    protected TextView mCenterText;
    protected TextView mTimeTitle;
    /**
     * Subclasses switch this button between start and stop with setStarted.
     */
    protected PMStartButton mRightButton;
    public void setOnTimeButtonClickListener(OnTimeButtonClickListener listener){
        mButtonListener = listener;
    }
    public void setOnAnimationListener(OnAnimationListener listener){
        mAnimationListener = listener;
    }
    private OnTimeButtonClickListener mButtonListener;
    private OnAnimationListener mAnimationListener;
    public interface OnTimeButtonClickListener{
        public void OnRightButtonClick();
    }
    public interface OnAnimationListener{
        public void OnAnimationUpdate(float fraction);
    }
    public PMTimeView(Context context) {
        super(context);

        init(context);

    }

    public PMTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PMTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    private void init(Context ctx){
        mContext = ctx;

        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        LayoutInflater inf = LayoutInflater.from(ctx);
        // Because attachToRoot is true, inflate returns this view itself, so the next line sets
        // this view's own layout params to match the parent in both directions.
        View rootView = inf.inflate(R.layout.view_timeitem, this, true);
        rootView.setLayoutParams(params);


        mCenterText = (TextView)findViewById(R.id.timeText);
        mTopText = (TextView)findViewById(R.id.topText);
        mBottomText = (TextView)findViewById(R.id.bottomText);
        mTimeTitle = (TextView)findViewById(R.id.timeTitle);
        mRightButton= (PMStartButton) findViewById(R.id.right_button);

        // The listener is read at click time, so it may be set at any point after construction.
        mRightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mButtonListener!=null){
                    mButtonListener.OnRightButtonClick();
                }
            }
        });
        // The hook runs while the superclass constructor is still executing, so subclass fields
        // and their initializers are not yet in place.
        initInternal();
    }

    public void setCenterText(String text){
        // Example: setCenterText("") makes the view INVISIBLE but keeps the old text, which shows
        // again at the next non-empty call.
        if (text!=null && text.length()!= 0) {
            mCenterText.setVisibility(View.VISIBLE);
            mCenterText.setText(text);
        }
        else{
            mCenterText.setVisibility(View.INVISIBLE);
        }
    }
    public void setBottomText(String text){
        if (text!=null && text.length()!= 0) {
            mBottomText.setVisibility(View.VISIBLE);
            mBottomText.setText(text);
        }
        else{
            mBottomText.setVisibility(View.INVISIBLE);
        }
    }

    public void setTopText(String text){
        if (text!=null && text.length()!= 0) {
            mTopText.setVisibility(View.VISIBLE);
            mTopText.setText(text);
        }
        else{
            mTopText.setVisibility(View.INVISIBLE);
        }
    }

    public void setRightButtonText(String text){
        // Empty text hides the button itself, not just its label.
        if (text!=null && text.length()!= 0) {
            mRightButton.setVisibility(View.VISIBLE);
            mRightButton.setText(text);
        }
        else{
            mRightButton.setVisibility(View.INVISIBLE);
        }
    }

    public abstract void updateEntry();
    public void initInternal(){

    }

}
