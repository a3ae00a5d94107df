/*
 * Shows the current job entry on the PMTimeView card: the job name on top and the start date as
 * "dd.MM.yyyy HH:mm" in the center. While the entry is OPEN, the bottom text holds a running
 * elapsed counter that a self-rescheduling Handler refreshes once per second. setJobEntry stores
 * the entry and hides the view when there is no entry or no running working time in the provider.
 * Otherwise it links the center text to the job detail and calls updateEntry, which starts or
 * stops the counter.
 */
package at.jaldatec.android.arbeitszeit.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.data.PMJobEntry;
import at.jaldatec.android.arbeitszeit.data.PMTimeEntry;
import at.jaldatec.android.arbeitszeit.util.PMSchemeHelper;

import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PMJobEntryInfoView extends PMTimeView{
    private PMJobEntry mJobEntry;


    // Updates the elapsed time once per second while the entry has a start date
    private Handler mTimerHandler = new Handler() {
        private Date mNow;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(mJobEntry!=null){
                if(mJobEntry.startDate!=null){
                    mNow = new Date();
                    // Example: a start 125,000 ms ago gives 125 seconds, which formatElapsedTime
                    // renders as "02:05".
                    CharSequence time = DateUtils.formatElapsedTime((mNow.getTime()-mJobEntry.startDate.getTime())/1000);
                    if(time!=null){
                        setBottomText(time.toString());
                    }
                    // The handler reschedules only after a tick that had a start date, so clearing
                    // the entry ends the loop at its next tick.
                    sendEmptyMessageDelayed(0,1000);
                }
            }
        }
    };

    public PMJobEntryInfoView(Context context) {
        super(context);

    }

    public PMJobEntryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PMJobEntryInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    public void updateEntry() {
        // With no entry or no config, fixed placeholder texts are shown and any pending tick is
        // cancelled.
        if(mJobEntry == null || mJobEntry.configEntry == null){
            setTopText("Auftragszeit");
            setBottomText("Unter Auftrag finden Sie Auswahl.");
            setCenterText("00:00");
            setRightButtonText("Auftragszeit");
            mTimerHandler.removeMessages(0);

        }
        else{
            setTopText(mJobEntry.configEntry.jobName);

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            // SimpleDateFormat.format throws on a null date, so a configured entry must have a
            // startDate.
            String startDate = sdf.format(mJobEntry.startDate);
            setCenterText(startDate);
            if(mJobEntry.state == PMTimeEntry.State.OPEN){
                mRightButton.setStarted(true);

                // Removing pending messages before sending keeps repeated updateEntry calls from
                // starting a second ticking loop.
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

    public PMJobEntry getJobEntry() {
        return mJobEntry;
    }
    public void setJobEntry(PMJobEntry jobEntry) {
        this.mJobEntry = jobEntry;

        // The view is hidden whenever no working time runs, even if a job entry is given.
        if(jobEntry == null || PMApp.from(getContext().getApplicationContext()).getDataProvider().getCurrentState().currentTime==null){
            setVisibility(View.INVISIBLE);
        }
        else{
            setVisibility(View.VISIBLE);
            // Each call replaces the previous listener, and the new one captures this call's
            // jobEntry.
            this.mCenterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (jobEntry.configEntry != null)
                        PMSchemeHelper.startDetailWithJobID(getContext(), jobEntry.configEntry.jobID);
                }
            });
            updateEntry();
        }
    }
    @Override
    public void initInternal() {
        super.initInternal();
        // This runs from PMTimeView.init while the superclass constructor is still executing,
        // before this class's fields such as mTimerHandler are initialized, so it may only touch
        // inherited views.
        ButterKnife.inject(this);
        mTimeTitle.setText("Auftragszeit");

    }
}
