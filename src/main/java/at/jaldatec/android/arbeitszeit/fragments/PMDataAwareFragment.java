package at.jaldatec.android.arbeitszeit.fragments;

import android.support.v4.app.Fragment;
import android.util.Log;

import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.data.PMState;
import at.jaldatec.android.arbeitszeit.events.PMSyncDoneEvent;

import com.squareup.otto.Subscribe;

/**
 * General superclass that has a sophisticated way to receive events and update its data (and is
 * able to turn on and off the update functionality according to if a process is in foreground)
 */
public abstract class PMDataAwareFragment extends Fragment
{

    /**
     * Kept as a private inner object so only these two handlers are registered on the bus, not the
     * fragment itself.
     */
    private class BusEventListener
    {
        @Subscribe
        public void handleDataUpdate(PMState evt)
        {
            // Bus events can arrive after detach; updateConfig and updateContent need an activity.
            if (getActivity() == null) return;
            updateConfig();
            updateContent();
        }

        @Subscribe
        public void handleSyncUpdate(PMSyncDoneEvent evt)
        {
            syncDone();
        }

    }

    /**
     * One listener per fragment so the same instance is registered in onResume and unregistered in
     * onPause.
     */
    private BusEventListener mBusEventListener = new BusEventListener();

    public void updateConfig(){}
    public void syncDone(){}

    @Override
    public void onPause()
    {
        super.onPause();

        if (getActivity() == null) return;

        // Unregistering while paused stops background events from updating hidden views; onResume
        // must register again before any updates arrive.
        PMApp.from(getActivity().getApplicationContext()).getDataProvider().getBus().unregister(mBusEventListener);
        Log.d("CONFIG", getClass().getName() + ": unregistered");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() == null) return;

        PMApp.from(getActivity().getApplicationContext()).getDataProvider().getBus().register(mBusEventListener);
        // Refreshes once on resume because events posted while paused were missed.
        updateContent();
        Log.d("CONFIG", getClass().getName() + ": registered");

    }

    /**
     * Method to be implemented by subclasses --> updates the content of the view when needed
     */
    public abstract void updateContent();


}
