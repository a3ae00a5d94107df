/*
 * Lists configured jobs. Tapping a job opens its detail view through PMSchemeHelper, and a job's
 * start button posts a JOB stamp event with the job's ID on the data provider's bus. The adapter
 * reloads with update(null) from updateContent and updateConfig. The base class calls both on
 * PMState bus events, and updateContent also on resume. After a content refresh, the list scrolls
 * back to the first item below its header.
 */
package at.jaldatec.android.arbeitszeit.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.R;
import at.jaldatec.android.arbeitszeit.data.PMDataProvider;
import at.jaldatec.android.arbeitszeit.data.config.PMJobConfig;
import at.jaldatec.android.arbeitszeit.events.PMStampEvent;
import at.jaldatec.android.arbeitszeit.ui.ObservableListView;
import at.jaldatec.android.arbeitszeit.ui.PMJobAdapter;
import at.jaldatec.android.arbeitszeit.util.PMSchemeHelper;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link at.jaldatec.android.arbeitszeit.fragments.PMJobFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PMJobFragment extends PMDataAwareFragment
{
    private ObservableListView mListView;
    private PMJobAdapter mAdapter;



    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PMJobFragment.
     */
    public static PMJobFragment newInstance()
    {
        PMJobFragment fragment = new PMJobFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PMJobFragment()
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
    public void onResume()
    {
        super.onResume();

        // The base onResume has already run updateContent, so on resume the adapter is updated
        // twice.
        updateConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_pmjob, container, false);
        mListView = (ObservableListView) rootView.findViewById(R.id.listView);
        mAdapter = new PMJobAdapter(getActivity());
        mAdapter.setOnJobClickListener(new PMJobAdapter.OnJobClickListener()
        {
            @Override
            public void OnJobClick(PMJobConfig cfg)
            {
                // Only the job's ID is passed on; the detail screen is opened from that ID.
                PMSchemeHelper.startDetailWithJobID(getActivity(), cfg.jobID);
            }
        });
        mAdapter.setOnStartClickListener(new PMJobAdapter.OnStartClickListener()
        {
            @Override
            public void OnStartClicked(PMJobConfig cfg)
            {
                PMDataProvider dat = PMApp.from(getActivity().getApplicationContext()).getDataProvider();
                // Same stamping path as the dashboard's job button: the fragment only posts the
                // event and does not stamp anything itself.
                PMStampEvent evt = new PMStampEvent(PMDataProvider.EntryType.JOB);
                evt.stampID = cfg.jobID;
                dat.getBus().post(evt);
            }
        });

        mListView.setAdapter(mAdapter);

        return rootView;
    }


    @Override
    public void updateContent()
    {
        mAdapter.update(null);
        // After each content refresh, the list returns to the first item below its headers.
        mListView.setSelectionAfterHeaderView();
    }

    @Override
    public void updateConfig()
    {
        super.updateConfig();
        // Reached from a bus event possibly while detached; the base handler checks this too, but
        // onResume calls updateConfig directly.
        if (getActivity() == null) return;
        mAdapter.update(null);
    }



}
