/*
 * Keeps four boolean flags in one lazily created shared instance whose fields start from the
 * Defaults values. load replaces all four flags from the private "applause_pref" preferences file
 * and uses each default when its key is absent. readConfiguration takes the uTest flag and mode
 * from a Configuration and derives anonymousMode from the mode. It then writes those two flags
 * back to the same file, so a later load restores them; the disabled and logging flags are read
 * from that file but not written here.
 */
package com.norvavo.android.config;

import static com.norvavo.android.config.Defaults.ANONYMOUS_MODE;
import static com.norvavo.android.config.Defaults.APPLAUSE_DISABLED;
import static com.norvavo.android.config.Defaults.CLIENT_LOGGING;
import static com.norvavo.android.config.Defaults.WITH_UTEST;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvavo.android.Applause;

public final class ClientConfig {
    private static final String TAG = ClientConfig.class.getSimpleName();

    private static final String STATIC_CONFIG_FILE = "applause_pref";

    private static ClientConfig instance = null;

    private boolean applauseDisabled = APPLAUSE_DISABLED.getValue();

    private boolean clientLogging = CLIENT_LOGGING.getValue();


    public boolean isApplauseDisabled() {
        return applauseDisabled;
    }

    public boolean isClientLoggingEnabled() {
        return clientLogging;
    }
    
    public boolean isInAnonymousMode() {
        return anonymousMode;
    }

    public static ClientConfig get() {
        if (instance == null) {
            instance = new ClientConfig();
        }
        return instance;
    }

    /**
     * QA sets anonymousMode to false and MARKET sets it to true. Any other mode leaves the current
     * value unchanged, and a null mode makes the switch throw NullPointerException.
     */
    public void setMode(Applause.Mode mode) {
        switch (mode) {
            case QA:
                setQaMode();
                break;
            case MARKET:
                setMarketMode();
                break;
            default:
                break;
        }
    }

    /**
     * Default configuration for QA mode
     */
    private void setQaMode() {
        anonymousMode = false;
    }

    /**
     * Default configuration for MARKET build
     */

    private void setMarketMode() {
        anonymousMode = true;
    }

    private boolean withUtest = WITH_UTEST.getValue();

    public void setWithUtest(final boolean withUtest) {
        this.withUtest = withUtest;
    }

    public boolean getWithUtest() {
        return withUtest;
    }

    /**
     * Changes only the in-memory flag and does not persist it, so the next load call restores the
     * stored or default value.
     */
    public void setClientLoggingEnabled(final boolean clientLogging) {
        this.clientLogging = clientLogging;
    }

    private boolean anonymousMode = ANONYMOUS_MODE.getValue();

    public void load(final Context context) {
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(STATIC_CONFIG_FILE, Context.MODE_PRIVATE);
        applauseDisabled = getBoolean(sharedPreferences, APPLAUSE_DISABLED);
        clientLogging = getBoolean(sharedPreferences, CLIENT_LOGGING);
        anonymousMode = getBoolean(sharedPreferences, ANONYMOUS_MODE);
        withUtest = getBoolean(sharedPreferences, WITH_UTEST);
    }

    static Boolean getBoolean(final SharedPreferences sharedPreferences, final Defaults defaults) {
        return sharedPreferences.getBoolean(defaults.getName(), defaults.getValue());
    }

    public void readConfiguration(Context context, Configuration configuration) {
        this.withUtest = configuration.withUTest;
        // Runs after withUtest is set and before the write, so the anonymousMode stored below
        // already reflects the configured mode.
        setMode(configuration.mode);

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(STATIC_CONFIG_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(WITH_UTEST.getName(), withUtest);
        editor.putBoolean(ANONYMOUS_MODE.getName(), anonymousMode);
        // commit writes synchronously before returning.
        editor.commit();
    }

}
