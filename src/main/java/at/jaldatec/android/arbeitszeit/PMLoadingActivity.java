package at.jaldatec.android.arbeitszeit;

import android.app.Activity;
import android.os.Bundle;

import at.jaldatec.android.arbeitszeit.events.PMSettingsUpdateErrorEvent;
import at.jaldatec.android.arbeitszeit.events.PMSettingsUpdateEvent;

import com.squareup.otto.Subscribe;

/**
 * Loading screen shown by PMActivity while the configuration is missing or outdated. It starts
 * the config update and closes as soon as the update has succeeded or failed. It is a plain
 * Activity on purpose: as a PMActivity it would open itself again.
 */
public class PMLoadingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // Registered for the whole lifetime rather than onResume/onPause, so the result of the
        // update is not missed while the screen is paused.
        PMApp.from(getApplicationContext()).getDataProvider().getBus().register(this);

        // Only the first creation starts an update; a recreated screen waits for the running one.
        if (savedInstanceState == null) {
            // Runs after registering on the bus, so a result posted right away still reaches this
            // screen.
            updateConfigs();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate; Otto rejects unregistering an object that is not
        // registered.
        PMApp.from(getApplicationContext()).getDataProvider().getBus().unregister(this);
    }

    private void updateConfigs() {
        PMApp.from(getApplicationContext()).getDataProvider().updateConfigs();
    }

    /**
     * Otto only calls public methods that take one event parameter.
     */
    @Subscribe
    public void onSettingsUpdated(PMSettingsUpdateEvent evt) {
        // Success and failure both just close the screen; the error is not shown here.
        finish();
    }

    @Subscribe
    public void onSettingsUpdateError(PMSettingsUpdateErrorEvent evt) {
        finish();
    }
}
