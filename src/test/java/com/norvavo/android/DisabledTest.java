/*
 * Sets the APPLAUSE_DISABLED flag in the applause_pref preferences after a first launch, then
 * restarts with the app's key. It checks that restart returns false, no client exists, no login or
 * log reaches the report server, and the app's second page still shows its own text.
 */
package com.norvavo.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.jaldatec.android.arbeitszeit.AppStart;
import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.Ui;

import com.norvavo.android.config.Configuration;

import org.junit.Test;


/** Job 7: the APPLAUSE_DISABLED preference switches the library off and the app runs on. */
public class DisabledTest extends QaJob {

    @Test
    public void theOffSwitchKeepsTheLibraryQuiet() {
        AppStart.launch(timeClock);
        Ui ui = new Ui();
        app().getSharedPreferences("applause_pref", 0).edit().putBoolean("APPLAUSE_DISABLED", true).commit();
        // Counting before the restart lets the final check ignore logins already sent by the first
        // launch.
        int before = report.loginBodies().size();

        assertFalse(restart(new Configuration(PMApp.APP_KEY)));
        assertNull(Applause.getClient());
        Log.e("Disabled", "not sent");
        ui.settle(2000);
        assertNull(ui.find("Continue anonymously"));
        assertTrue(report.loginBodies().size() == before && logs("Disabled").isEmpty());
        assertTrue(ui.page(1).texts().contains("Überstunden"));
    }
}
