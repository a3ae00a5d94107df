/*
 * Lists the last 20 time entries as expandable groups, each with its job entries as children,
 * under a header that shows the last successful sync and has a button to start a sync.
 * TimeLogAdapter.update reloads the entries from the data provider and expands every group. It
 * runs from updateContent, which the base class calls on resume and on PMState events, and from
 * syncDone on PMSyncDoneEvent. The header is re-read from the "lastSuccSync" preference on resume
 * and after each sync. The list, adapter and header are created in onCreateView, which must run
 * before any of these updates.
 */
package at.jaldatec.android.arbeitszeit.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.R;
import at.jaldatec.android.arbeitszeit.data.PMJobEntry;
import at.jaldatec.android.arbeitszeit.data.PMTimeEntry;

import com.j256.ormlite.dao.CloseableIterator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PMInfoFragment extends PMDataAwareFragment
{
    private ExpandableListView mListView;
    private TimeLogAdapter mAdapter;

    private View mHeaderView;

    // Constructor
    public PMInfoFragment()
    {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PMInfoFragment.
     */
    public static PMInfoFragment newInstance()
    {
        PMInfoFragment fragment = new PMInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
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
        // The base onResume registers the bus listener and runs updateContent, so the list is
        // refreshed before the header.
        super.onResume();  // Always call the superclass method first

        // The sync time may have changed while the fragment was paused, so the header is re-read
        // on every resume.
        updateHeader();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_pminfo, container, false);
        mListView = (ExpandableListView) rootView.findViewById(R.id.listView);
        mAdapter = new TimeLogAdapter();

        // build the header view and add the listener to it for synching
        mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.header_infoview,null);
        // Fills the header once before it is attached, so it never shows blank placeholder text.
        updateHeader();


        // The header is added before setAdapter, which older ListView versions require.
        mListView.addHeaderView(mHeaderView);
        mListView.setAdapter(mAdapter);

        return rootView;
    }

    private void updateHeader()
    {
        // Each call looks the header views up again and replaces the click listener, so repeated
        // calls leave a single listener.
        TextView text = (TextView) mHeaderView.findViewById(R.id.sync_text);
        Button syncButton = (Button) mHeaderView.findViewById(R.id.sync_button);

        syncButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // find the sync provider and call doSync on it

                PMApp.from(getActivity().getApplicationContext()).getSyncProvider().doSync();
            }
        });


        // Get Date of last synch
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A default of 0 means no sync has been recorded. Date(0) is the epoch, shown in the local
        // time zone, for example 01.01.1970 01:00 at UTC+1.
        long lastSync = sPref.getLong("lastSuccSync", 0);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Date date = new Date(lastSync);
        // replaceAll treats "@@DATE@@" as a regex. Neither it nor the formatted date contains
        // regex or replacement special characters, so the date is substituted literally.
        text.setText(getActivity().getString(R.string.text_last_sync).replaceAll("@@DATE@@", sdf.format(date)));

    }

    @Override
    public void updateContent()
    {
        // updateContent can be reached from a bus event while detached; the adapter needs the
        // activity to reach the data provider.
        if (getActivity() == null) return;
        mAdapter.update();

    }

    @Override
    public void syncDone()
    {
        super.syncDone();
        // After a sync, entries may now be marked synchronised, so the list is redrawn and the
        // header date re-read.
        mAdapter.update();
        updateHeader();
    }

    /**
     * Adapter to show the last time entries as groups with their jobs as children
     */
    private class TimeLogAdapter extends BaseExpandableListAdapter
    {
        /**
         * Owned by the adapter and refilled in place on each update; index positions into it serve
         * as group positions and IDs.
         */
        private List<PMTimeEntry> entries = new ArrayList<>();

        public void update()
        {
            // When detached, the old entries are kept, but notify and expand still run on them.
            if (getActivity() != null)
            {
                entries.clear();
                entries.addAll(PMApp.from(getActivity().getApplicationContext()).getDataProvider().getLastTimes(20));
            }
            // Notify first so getGroupCount and the list agree before the groups are expanded.
            notifyDataSetChanged();

            // open ALL groups
            for (int i=0; i<getGroupCount(); i++)
            {
                // Every group is opened, so each time entry always shows its jobs.
                mListView.expandGroup(i);
            }

        }
        /**
         * Helperclass to keep view references for caching
         */
        private class ItemViewHolder
        {
            TextView leftTopText;       // Entry text Top
            TextView leftBottomText;     // Entry text Bottom
            TextView rightTopText;  // Time text Top
            TextView rightBottomText; // Time text Bottom
        }

        /**
         * Helperclass for cachin when it comes to group View
         */
        private class GroupViewHolder
        {
            TextView leftText;
            TextView rightTopText;  // Time text Top
            TextView rightBottomText; // Time text Bottom
        }

        @Override
        public int getGroupCount()
        {
            return entries.size();
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // The size is read from the entry's jobs collection on every call, not cached here.
            return entries.get(groupPosition).jobs.size();
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return entries.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            PMJobEntry entry = null;
            // The jobs collection is only walked by iterator, so each call starts at the
            // beginning; cost grows with childPosition.
            CloseableIterator<PMJobEntry> it = entries.get(groupPosition).jobs.closeableIterator();
            // just iterate and throw away until we come to the location we need, then take that one
            for (int i=-1;i<childPosition; i++)
            {
                // The loop runs childPosition + 1 times. For childPosition 2, next is called three
                // times and ends on the third job. If there are fewer jobs, the last one reached
                // is kept, or null if there are none.
                if (it.hasNext())
                    entry = it.next();
            }
            // The loop can stop before the end, so the iterator is closed here to release what it
            // holds.
            it.closeQuietly();
            return entry;
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            // Group IDs are simply list positions.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Combines both positions into one ID. For example, group 3, child 2 gives 400003. IDs
            // stay distinct while group positions are below 200000; at most 20 groups are loaded.
            return 200000 * childPosition + groupPosition;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup)
        {
            if (view == null)
            {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_timestatsgroup, viewGroup, false);
            }

            // The holder is cached in the view's tag, so a recycled view skips the findViewById
            // lookups.
            GroupViewHolder holder = (GroupViewHolder) view.getTag();
            if (holder == null)
            {
                holder = new GroupViewHolder();
                holder.leftText = (TextView) view.findViewById(R.id.left_text);
                holder.rightTopText = (TextView) view.findViewById(R.id.top_right_text);
                holder.rightBottomText = (TextView) view.findViewById(R.id.bottom_right_text);
                view.setTag(holder);
            }

            PMTimeEntry entry = (PMTimeEntry) getGroup(groupPosition);
            // Entries without a config are not drawn, because the name text needs
            // configEntry.timeName.
            if (entry != null && entry.configEntry != null)
            {
                // Texts
                SimpleDateFormat sdf_date = new SimpleDateFormat("dd.MM.yyyy");
                SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");

                holder.leftText.setText(sdf_date.format(entry.startDate) + "\n" + entry.configEntry.timeName);

                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                // Farben bestimmen
                if (entry.state == PMTimeEntry.State.OPEN)
                {
                    holder.leftText.setTextColor(Color.WHITE);
                    view.setBackgroundColor(getResources().getColor(R.color.jaldatec_dark_green));
                } else
                {
                    view.setBackgroundColor(getResources().getColor(R.color.jaldatec_light_background));
                    holder.leftText.setTextColor(getResources().getColor(R.color.jaldatec_dark_red));
                }

                // Builds "start - end". For example, 08:00 to 12:30 gives "08:00 - 12:30", and
                // formatElapsedTime(16200) gives "4:30:00".
                String rightTopText = sdf_time.format(entry.startDate);
                String rightBottomText = "";
                if (entry.endDate != null)
                {
                    rightTopText += " - " + sdf_time.format(entry.endDate);
                    rightBottomText = DateUtils.formatElapsedTime((entry.endDate.getTime() - entry.startDate.getTime()) / 1000);
                } else
                {
                    // A still-open entry is measured up to now, so its duration grows each time
                    // the group is redrawn.
                    rightTopText += " - " + sdf_time.format(new Date());
                    rightBottomText =
                            DateUtils.formatElapsedTime((new Date().getTime() - entry.startDate.getTime()) / 1000);

                }

                holder.rightTopText.setText(rightTopText);
                // Synced entries get an extra "synchronisiert" line under the duration.
                holder.rightBottomText.setText(rightBottomText + (entry.isSynched ? "\nsynchronisiert" : ""));
                ExpandableListView expandableListView = (ExpandableListView) viewGroup;
                // The group is re-expanded each time it is drawn, so groups stay open.
                expandableListView.expandGroup(groupPosition);
            }

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup)
        {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_timestatsentry, viewGroup, false);
            }
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            if (holder == null)
            {
                holder = new ItemViewHolder();
                holder.leftTopText = (TextView) view.findViewById(R.id.top_text);
                holder.leftBottomText = (TextView) view.findViewById(R.id.bottom_text);
                holder.rightTopText = (TextView) view.findViewById(R.id.top_right_text);
                holder.rightBottomText = (TextView) view.findViewById(R.id.bottom_right_text);
                view.setTag(holder);
            }

            // Each child view triggers a fresh walk of the jobs iterator through getChild.
            PMJobEntry entry = (PMJobEntry) getChild(groupPosition,childPosition);

            if (entry != null && entry.configEntry != null)
            {


                // Job entries use the same State enum as time entries. Open jobs get a light green
                // background and white ID text.
                if (entry.state == PMTimeEntry.State.OPEN)
                {
                    holder.leftTopText.setTextColor(Color.WHITE);
                    view.setBackgroundColor(getResources().getColor(R.color.jaldatec_light_green));
                } else
                {
                    holder.leftTopText.setTextColor(getResources().getColor(R.color.jaldatec_dark_red));
                    view.setBackgroundColor(Color.WHITE);
                }

                if (entry.configEntry != null)
                {
                    // The job ID goes on top; the job name, plus the comment on its own line if
                    // present, goes below.
                    holder.leftTopText.setText(entry.configEntry.jobID);
                    holder.leftBottomText.setText(entry.configEntry.jobName + (entry.comment != null ? "\n" + entry.comment : ""));
                    SimpleDateFormat sdf_datetime = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    SimpleDateFormat sdf_date = new SimpleDateFormat("dd.MM.yyyy");
                    SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");


                    // Same time-range and duration logic as the group view. An open job is
                    // measured up to the current time.
                    String rightTopText = sdf_time.format(entry.startDate);
                    String rightBottomText = "";
                    if (entry.endDate != null)
                    {
                        rightTopText += " - " + sdf_time.format(entry.endDate);
                        rightBottomText = DateUtils.formatElapsedTime((entry.endDate.getTime() - entry.startDate.getTime()) / 1000);
                    } else
                    {
                        rightTopText += " - " + sdf_time.format(new Date());
                        rightBottomText = DateUtils.formatElapsedTime((new Date().getTime() - entry.startDate.getTime()) / 1000);

                    }

                    holder.rightTopText.setText(rightTopText);
                    holder.rightBottomText.setText(rightBottomText + (entry.isSynched ? "\nsynchronisiert" : ""));
                }
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            // Jobs cannot be selected, so tapping a child row does nothing.
            return false;
        }
    }
}
