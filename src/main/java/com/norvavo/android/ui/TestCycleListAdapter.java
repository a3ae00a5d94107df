/*
 * Backs a list view with a fixed array of test cycles and shows each cycle's name in its row. The
 * array is copied when the adapter is built, and each cycle's own id is used as the row id.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.session.TestCycle;

public class TestCycleListAdapter extends BaseAdapter {
    
    private static final String TAG = TestCycleListAdapter.class.getSimpleName();
    private TestCycle[] cycles;
    
    /**
     * Cloning makes a shallow copy. Later changes to the caller's array do not change the count or
     * positions, but the cycle objects are shared. A null array throws NullPointerException here.
     */
    public TestCycleListAdapter(TestCycle[] cycles) {
        this.cycles = cycles.clone();
    }

    @Override
    public int getCount() {
        return cycles.length;
    }

    @Override
    public Object getItem(int position) {
        return cycles[position];
    }

    @Override
    public long getItemId(int position) {
        return cycles[position].getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Positions outside 0 to length-1 throw before anything is inflated.
        if (position < 0 || position >= cycles.length) {
            throw new IndexOutOfBoundsException("Invalid users' list item index");
        }

        LayoutInflater inflater = (LayoutInflater) parent.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row from R.layout.applause_testcycle, and convertView is not
        // reused.
        View view = inflater.inflate(R.layout.applause_testcycle, null);
        
        TextView cycleName = (TextView) view.findViewById(R.id.applause_test_cycle_user_name);
        cycleName.setText(cycles[position].getName());
        
        return view;
    }
}
