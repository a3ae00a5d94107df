/*
 * Shows the current working-time entry on the PMTimeView card: the time name on top and the start
 * date in the center. While the entry is OPEN, a once-per-second counter of elapsed time fills the
 * bottom text. setTimeEntry leaves the view visible in every case and calls updateEntry only for a
 * non-null entry. A null entry therefore leaves the last texts in place, while the counter stops
 * at its next tick because the handler finds no entry.
 */
package at.jaldatec.android.arbeitszeit.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import at.jaldatec.android.arbeitszeit.data.PMTimeEntry;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PMTimeEntryInfoView extends PMTimeView {
    private PMTimeEntry mTimeEntry;


    // Updates the elapsed time once per second while the entry has a start date
    private Handler mTimerHandler = new Handler() {
        private Date mNow;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(mTimeEntry!=null){
                if(mTimeEntry.startDate!=null){
                    mNow = new Date();
                    // Example: 3,725 seconds since the start renders as "1:02:05".
                    CharSequence time = DateUtils.formatElapsedTime((mNow.getTime()-mTimeEntry.startDate.getTime())/1000);
                    if(time!=null){
                        setBottomText(time.toString());
                    }
                    sendEmptyMessageDelayed(0,1000);
                }
            }
        }
    };

    public PMTimeEntryInfoView(Context context) {
        super(context);

    }

    public PMTimeEntryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PMTimeEntryInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    public void updateEntry() {
        // With no entry or no config, fixed placeholder texts are shown and any pending tick is
        // cancelled.
        if(mTimeEntry == null || mTimeEntry.configEntry == null){
            setTopText("Arbeitszeit");
            setBottomText("Unter Zeit finden Sie Auswahl.");
            setCenterText("00:00");
            setRightButtonText("Arbeitszeit");
            mTimerHandler.removeMessages(0);

        }
        else{
            setTopText(mTimeEntry.configEntry.timeName);

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            // A configured entry must have a non-null startDate, because SimpleDateFormat.format
            // throws on null.
            String startDate = sdf.format(mTimeEntry.startDate);
            setCenterText(startDate);
            if(mTimeEntry.state == PMTimeEntry.State.OPEN){
                mRightButton.setStarted(true);

                // Cancelling first ensures only one ticking loop runs, however often updateEntry
                // is called.
                mTimerHandler.removeMessages(0);
                mTimerHandler.sendEmptyMessage(0);

            }
            else{
                mRightButton.setStarted(false);
                mTimerHandler.removeMessages(0);
                setBottomText("nicht gestartet");

            }
        }
    }

    public PMTimeEntry getTimeEntry() {
        return mTimeEntry;
    }

    public void setTimeEntry(PMTimeEntry timeEntry) {
        this.mTimeEntry = timeEntry;
        if(timeEntry == null){
            setVisibility(View.VISIBLE);
        }
        else{
            setVisibility(View.VISIBLE);
            updateEntry();
        }
    }


    @Override
    public void initInternal() {
        super.initInternal();
        // This runs during the superclass constructor, before mTimeTitle could be reached from any
        // field of this class, so it only sets the inherited title view.
        mTimeTitle.setText("Arbeitszeit");

    }
}
