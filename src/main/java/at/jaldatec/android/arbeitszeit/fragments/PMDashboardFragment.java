/*
 * Shows the current time entry and current job on a dashboard, and turns a tap on each view's
 * right button into a stamp event posted on the data provider's bus. Views are found in
 * onCreateView, and updateContent fills them later. The PMDataAwareFragment base calls
 * updateContent on resume and on each PMState bus event, so onCreateView must have run first. When
 * no time or job is open, the most recently stored one is shown instead.
 */
package at.jaldatec.android.arbeitszeit.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.R;
import at.jaldatec.android.arbeitszeit.data.PMDataProvider;
import at.jaldatec.android.arbeitszeit.data.PMJobEntry;
import at.jaldatec.android.arbeitszeit.data.PMState;
import at.jaldatec.android.arbeitszeit.data.PMTimeEntry;
import at.jaldatec.android.arbeitszeit.events.PMStampEvent;
import at.jaldatec.android.arbeitszeit.ui.PMJobEntryInfoView;
import at.jaldatec.android.arbeitszeit.ui.PMTimeEntryInfoView;
import at.jaldatec.android.arbeitszeit.ui.PMTimeView;

import java.util.List;

public class PMDashboardFragment extends PMDataAwareFragment
{
    private View mRootView;
    private PMJobEntryInfoView mJobView;
    private PMTimeEntryInfoView mTimeView;

    public static PMDashboardFragment newInstance()
    {
        PMDashboardFragment fragment = new PMDashboardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PMDashboardFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView =  inflater.inflate(R.layout.fragment_pmdashboard, container, false);
        mJobView = (PMJobEntryInfoView) mRootView.findViewById(R.id.jobInfoView);
        mTimeView = (PMTimeEntryInfoView) mRootView.findViewById(R.id.timeInfoView);

        mJobView.setOnTimeButtonClickListener(new PMTimeView.OnTimeButtonClickListener()
        {
            @Override
            public void OnRightButtonClick()
            {
                // A click can arrive after the fragment has been detached; without an activity
                // there is no context to reach the data provider.
                if (getActivity()==null) return;

                PMJobEntry entry = mJobView.getJobEntry();
                // The stamp ID comes from configEntry.jobID, so an entry without a config cannot
                // be stamped and the click is dropped.
                if (entry == null || entry.configEntry == null) return;
                PMDataProvider dat = PMApp.from(getActivity().getApplicationContext()).getDataProvider();
                // The fragment does not stamp anything itself; it only posts a JOB event with the
                // job's ID for bus subscribers to handle.
                PMStampEvent evt = new PMStampEvent(PMDataProvider.EntryType.JOB);
                evt.stampID = entry.configEntry.jobID;
                dat.getBus().post(evt);
            }
        });

        mTimeView.setOnTimeButtonClickListener(new PMTimeView.OnTimeButtonClickListener()
        {
            @Override
            public void OnRightButtonClick()
            {
                if (getActivity()==null) return;

                PMTimeEntry entry = mTimeView.getTimeEntry();
                if (entry == null) return;
                PMDataProvider dat = PMApp.from(getActivity().getApplicationContext()).getDataProvider();
                // Same as the job button, but posts a TIME event carrying the time configuration's
                // ID.
                PMStampEvent evt = new PMStampEvent(PMDataProvider.EntryType.TIME);
                evt.stampID = entry.configEntry.timeID;
                dat.getBus().post(evt);
            }
        });

        return mRootView;
    }

    @Override
    public void updateContent()
    {
        // anzeigen der aktuellen Zeit und Job

        PMDataProvider data = PMApp.from(getActivity().getApplicationContext()).getDataProvider();
        // The base class checks getActivity before calling this method, both in onResume and in
        // the PMState handler.
        PMState currentState = data.getCurrentState();
        PMTimeEntry te = currentState.currentTime;
        PMJobEntry je = currentState.currentJob;

        if (te == null)
        {
            // Fallback for when no time is open: take the single most recent stored time entry. If
            // the list is empty, te stays null and null is passed on to the view.
            List<PMTimeEntry> tes = data.getLastTimes(1);
            if (tes.size() > 0)
            {
                te = tes.get(0);
            }
        }

        if (je == null)
        {
            // Same fallback for jobs: the last stored job entry, or null if none exist.
            List<PMJobEntry> jes = data.getLastJobs(1);
            if (jes.size() > 0)
            {
                je = jes.get(0);
            }
        }

        mJobView.setJobEntry(je);
        mTimeView.setTimeEntry(te);
    }



}
