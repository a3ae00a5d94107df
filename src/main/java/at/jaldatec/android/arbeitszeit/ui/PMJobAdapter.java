/*
 * Lists job configs that arrive asynchronously. update() asks the data provider either for a
 * search by term or for the 20 most recent jobs, passing this adapter as the callback, and
 * onJobsReady replaces the list. Row taps and start-button taps share one onClick, told apart by
 * whether the clicked view is a Button, and hand the job at the tagged position to the optional
 * job or start listener. Which controls a row shows depends on which listeners are set and on the
 * provider's current running time and job.
 */
package at.jaldatec.android.arbeitszeit.ui;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.R;
import at.jaldatec.android.arbeitszeit.data.PMDataProvider;
import at.jaldatec.android.arbeitszeit.data.config.PMJobConfig;

import java.util.ArrayList;
import java.util.List;

public class PMJobAdapter extends BaseAdapter implements View.OnClickListener, PMDataProvider.PMJobSearchReadyListener {
    private List<PMJobConfig> mElements = new ArrayList<>();
    /**
     * The activity supplies the context for inflating rows and for looking up the app's data
     * provider.
     */
    private Activity mAct;
    private OnStartClickListener mOnStartClickListener;
    private OnJobClickListener mOnJobClickListener;

    public interface OnStartClickListener{
        public void OnStartClicked(PMJobConfig job);
    }
    public interface OnJobClickListener{
        public void OnJobClick(PMJobConfig job);
    }
    public PMJobAdapter(Activity act){
        mAct = act;
    }
    /**
     * Notifying redraws the rows, because info-button visibility in getView depends on whether
     * this listener is set.
     */
    public void setOnJobClickListener(OnJobClickListener listener){
        mOnJobClickListener= listener;
        notifyDataSetChanged();
    }

    /**
     * Notifying redraws the rows, because start-button visibility in getView depends on whether
     * this listener is set.
     */
    public void setOnStartClickListener(OnStartClickListener listener){
        mOnStartClickListener = listener;
        notifyDataSetChanged();
    }
    private Activity getActivity(){
        return mAct;
    }

    @Override
    public void onJobsReady(List<PMJobConfig> cfgs) {
        // A null result keeps the current list, and an empty list clears it.
        if(cfgs!=null){
            mElements.clear();
            mElements.addAll(cfgs);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        PMJobConfig cfg = (PMJobConfig) getItem(position);
        // PMStartButton extends Button, so start-button taps take this branch, while taps on the
        // row's root view go to the job listener. Both views carry the row position as their tag.
        if(view instanceof Button) {
            if (mOnStartClickListener != null){
                mOnStartClickListener.OnStartClicked(cfg);
            }
        }
        else{
            if(mOnJobClickListener!=null){
                mOnJobClickListener.OnJobClick(cfg);
            }

        }
    }
    @Override
    public int getCount() {
        return mElements.size();
    }
    /**
     * No notifyDataSetChanged is sent here, so the list view only shows the change at the next
     * notification.
     */
    public void clear(){
        mElements.clear();
    }
    public void update(String searchTerm){

        // Example: "ab" runs a search, while "a", an empty string or null load the 20 most recent
        // jobs.
        if(searchTerm!=null && searchTerm.length()>=2){
            PMApp.from(getActivity().getApplicationContext()).getDataProvider().getJobConfigLike(searchTerm,this);
        }
        else{
            PMApp.from(getActivity().getApplicationContext()).getDataProvider().getLastRecentJobs(20,this);
        }


    }
    @Override
    public Object getItem(int i) {
        return mElements.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view==null){
            view = LayoutInflater
                    .from(getActivity().getApplicationContext())
                    .inflate(R.layout.item_timeentry, viewGroup, false);
        }
        // A null element is only logged, and the row view is returned without being rebound.
        if(mElements.get(i)!=null){


            TextView topText = (TextView)view.findViewById(R.id.top_text);
            topText.setText(mElements.get(i).jobID);
            TextView bottomText = (TextView)view.findViewById(R.id.bottom_text);
            bottomText.setText(mElements.get(i).jobName);
            PMStartButton button = (PMStartButton)view.findViewById(R.id.right_button);
            View info = view.findViewById(R.id.info_button);
            button.setOnClickListener(this);
            // Only JOB rows respond to taps. Other rows get their listener removed, because a
            // recycled view may still carry one from an earlier JOB row.
            if(mElements.get(i).jobType == PMJobConfig.JobType.JOB){
                view.setOnClickListener(this);
                view.setTag(i);
            }
            else{
                view.setOnClickListener(null);
                view.setTag(i);
            }
            button.setTag(i);


            // The info indicator appears only when a job click listener is present.
            if(mOnJobClickListener!=null){
                info.setVisibility(View.VISIBLE);
            }
            else{
                info.setVisibility(View.GONE);
            }
            PMDataProvider dat = PMApp.from(getActivity().getApplicationContext()).getDataProvider();
            // With no start listener the button is GONE. With one, it is invisible while no
            // working time runs; otherwise every row shows it, and only the current job's row
            // shows stop.
            if(this.mOnStartClickListener!=null){
                button.setVisibility(View.VISIBLE);
                if(dat.getCurrentState().currentTime==null){
                    button.setVisibility(View.INVISIBLE);
                    button.setStarted(false);
                }
                else{
                    if(dat.getCurrentState().currentJob!=null && dat.getCurrentState().currentJob.configEntry!=null){
                        // Example: if the current job is "J1", row J1 gets setStarted(true) and
                        // every other row gets setStarted(false).
                        if(dat.getCurrentState().currentJob.configEntry.jobID.equals(mElements.get(i).jobID)){
                            button.setStarted(true);
                            button.setVisibility(View.VISIBLE);

                        }
                        else{
                            button.setStarted(false);
                            button.setVisibility(View.VISIBLE);


                        }
                    }
                    else{
                        button.setStarted(false);
                        button.setVisibility(View.VISIBLE);
                    }
                }
            }
            else{
                button.setVisibility(View.GONE);
            }
        }
        else{
            Log.d("Entry","job is null");
        }
        return view;
    }

}
