/*
 * Lists the configured time types and lets the user start or stop one from each row. The adapter
 * copies the data provider's time configuration list when the fragment resumes and on each content
 * or config refresh. Each row's button is tagged with its position, so one shared click handler
 * can map a tap back to its config and post a time stamp event on the provider's bus. Row buttons
 * follow the provider's current state: while a time runs only its row shows a stop button, and
 * with nothing running every row shows start.
 */
package at.jaldatec.android.arbeitszeit.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.R;
import at.jaldatec.android.arbeitszeit.data.PMDataProvider;
import at.jaldatec.android.arbeitszeit.data.config.PMTimeConfig;
import at.jaldatec.android.arbeitszeit.events.PMStampEvent;
import at.jaldatec.android.arbeitszeit.ui.ObservableListView;
import at.jaldatec.android.arbeitszeit.ui.PMStartButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Use the {@link at.jaldatec.android.arbeitszeit.fragments.PMTimeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PMTimeFragment extends PMDataAwareFragment{

    /**
     * Both fields are assigned only in onCreateView, so the update methods that use mAdapter need
     * the view to have been created first.
     */
    private ObservableListView mListView;
    private PMTimeAdapter mAdapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PMTimeFragment.
     */
    public static PMTimeFragment newInstance() {
        // The arguments bundle is empty; onCreate checks for it but reads nothing from it.
        PMTimeFragment fragment = new PMTimeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public PMTimeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_pmtime, container, false);

        mListView = (ObservableListView)rootView.findViewById(R.id.listView);

        // The adapter starts empty and is first filled when onResume calls updateConfig.
        mAdapter = new PMTimeAdapter();

        mListView.setAdapter(mAdapter);

        return rootView;
    }
    @Override
    public void updateContent() {
        PMApp.from(getActivity().getApplicationContext()).getDataProvider().getCurrentState();

        // Reloads the config list; notifyDataSetChanged then redraws every row, and getView
        // re-reads the running time for each button.
        mAdapter.update();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding the rows on every resume picks up config or running-state changes made while
        // the fragment was in the background.
        updateConfig();
    }
    @Override
    public void updateConfig(){
        super.updateConfig();
        // update() reads the application context through getActivity(), so it is skipped while the
        // fragment is detached.
        if(getActivity() !=null){
            mAdapter.update();
        }

    }
    /**
     * Holds a snapshot of PMTimeConfig entries and also serves as the click listener for every
     * row's start button.
     */
    private class PMTimeAdapter extends BaseAdapter implements View.OnClickListener{
        private List<PMTimeConfig> mElements = new ArrayList<>();

        public PMTimeAdapter(){

        }
        @Override
        public void onClick(View view) {
            // The tag is the row position set in getView, so a button must have been bound there
            // before it can be clicked.
            int position = (Integer)view.getTag();
            PMTimeConfig cfg = (PMTimeConfig)getItem(position);
            if(cfg!=null && getActivity()!=null){
                PMDataProvider dat = PMApp.from(getActivity().getApplicationContext()).getDataProvider();

                // The event carries entry type TIME and the row's timeID; whatever subscribes to
                // the provider's bus decides what the stamp does.
                PMStampEvent evt = new PMStampEvent(PMDataProvider.EntryType.TIME);
                evt.stampID = cfg.timeID;

                dat.getBus().post(evt);
            }

        }
        @Override
        public int getCount() {
            return mElements.size();
        }

        /**
         * A null result from the provider keeps the previous rows, while an empty list clears
         * them. The method needs an attached activity.
         */
        public void update(){

            List<PMTimeConfig> configList  = PMApp.from(getActivity().getApplicationContext()).getDataProvider().getTimeConfig();
            if(configList!=null){

                mElements.clear();
                mElements.addAll(configList);
                notifyDataSetChanged();
            }
        }
        @Override
        public Object getItem(int i) {
            return mElements.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the ID, so IDs change whenever the list is reloaded.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused; only a missing view is inflated from item_timeentry.
            if(view==null){
                view = LayoutInflater
                        .from(getActivity().getApplicationContext())
                        .inflate(R.layout.item_timeentry, viewGroup, false);
            }
            TextView topText = (TextView)view.findViewById(R.id.top_text);
            topText.setText(mElements.get(i).timeID);
            TextView bottomText = (TextView)view.findViewById(R.id.bottom_text);
            bottomText.setText(mElements.get(i).timeName);


            // The info button has no use in this list and is always hidden.
            View info = view.findViewById(R.id.info_button);
            info.setVisibility(View.GONE);
            PMStartButton button = (PMStartButton)view.findViewById(R.id.right_button);
            button.setOnClickListener(this);
            // The tag is rewritten on every bind, so a recycled button always points at its
            // current position.
            button.setTag(i);
            if(getActivity()!=null){
                PMDataProvider dat = PMApp.from(getActivity().getApplicationContext()).getDataProvider();
                // Example: while time "A" runs, row A shows a visible stop button and every other
                // row's button is invisible; with no time running, every row shows a visible start
                // button.
                if(dat.getCurrentState().currentTime!=null){
                    // Matching is by timeID string, so the running entry must carry a config entry
                    // with a non-null timeID.
                    if(dat.getCurrentState().currentTime.configEntry.timeID.equals(mElements.get(i).timeID)){
                        button.setVisibility(View.VISIBLE);
                        button.setStarted(true);

                    }
                    else{
                        button.setVisibility(View.INVISIBLE);
                        button.setStarted(false);
                    }
                }
                else{
                    button.setStarted(false);
                    button.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }
    }

}
