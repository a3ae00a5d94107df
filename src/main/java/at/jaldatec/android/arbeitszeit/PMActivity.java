/*
 * A base screen that sends the user to a loading screen while configuration is needed and asks
 * them to grant any missing runtime permissions. On each resume it checks permissions and runs any
 * sync that was put off. It also subscribes itself and a separate handler object to the data
 * provider's event bus, and starts location updates. Pause undoes the bus and location steps. The
 * handler passes state events to an overridable hook, shows short messages as croutons and turns
 * stamp events into confirmation dialogs whose positive button records the stamp through the data
 * provider.
 */
package at.jaldatec.android.arbeitszeit;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import at.jaldatec.android.arbeitszeit.data.PMDataProvider;
import at.jaldatec.android.arbeitszeit.data.PMLocationManager;
import at.jaldatec.android.arbeitszeit.data.PMState;
import at.jaldatec.android.arbeitszeit.data.config.PMTimeConfig;
import at.jaldatec.android.arbeitszeit.events.PMCroutonMessage;
import at.jaldatec.android.arbeitszeit.events.PMStampEvent;

import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public class PMActivity extends ActionBarActivity {

    /**
     * Stops a second permission dialog from stacking when onResume runs while one is open; every
     * way out of the dialog resets it.
     */
    private boolean permissionsMissingDialogShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is started with request code 0, but onActivityResult only passes to super, so
        // its result is never examined here.
        if (PMApp.from(getApplicationContext()).getDataProvider().needsConfig()) {
            Intent loader = new Intent(PMActivity.this, PMLoadingActivity.class);
            startActivityForResult(loader, 0);
        }
    }

    /**
     * Empty hook run for each PMState bus event; subclasses override it to refresh what they show.
     */
    public void handleContentUpdate() {}

    private void checkForSync() {
        // The background service sets this flag when no network was available at the scheduled
        // sync; the sync runs here and the flag is committed as false, so later resumes don't
        // repeat it.
        boolean resumeSync = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("resumeSyncRequired", false);
        if (resumeSync) {
            PMApp.from( getApplicationContext() ).getSyncProvider().doSync();

            SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).edit();
            sharedPrefEdit.putBoolean("resumeSyncRequired", false);
            sharedPrefEdit.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both bus registrations made in onResume are undone here, so bus events reach this screen
        // only while it is in the foreground; the two methods must stay paired.
        PMApp.from(getApplicationContext()).getDataProvider().getBus().unregister(this);
        PMApp.from(getApplicationContext()).getDataProvider().getBus().unregister(stampHandler);

        PMLocationManager.getInstance().stopLocationUpdates(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are checked before the put-off sync, the bus registration and location
        // updates start.
        checkPermissions();
        checkForSync();

        PMApp.from(getApplicationContext()).getDataProvider().getBus().register(this);
        PMApp.from(getApplicationContext()).getDataProvider().getBus().register(stampHandler);

        PMLocationManager.getInstance().startLocationUpdates(getApplicationContext());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Crouton.cancelAllCroutons();

        // Stops location updates again when the activity is destroyed, as well as in onPause.
        PMLocationManager.getInstance().stopLocationUpdates(getApplicationContext());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkPermissions() {
        // The dialog is shown only when something is missing and none is already showing.
        if (arePermissionsMissing(this) && !permissionsMissingDialogShowing) {

            this.permissionsMissingDialogShowing = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Berechtigungen fehlen!");
            builder.setMessage("Einige erforderliche Berechtigungen fehlen.");

            builder.setPositiveButton(getString(R.string.button_positive), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system settings page for this app's package so the user can grant
                    // permissions there; the activity then finishes whatever the user does.
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    i.setData(uri);
                    startActivity(i);
                    permissionsMissingDialogShowing = false;
                    dialog.dismiss();
                    finish();
                }
            });

            builder.setNegativeButton(getString(R.string.button_negative), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    permissionsMissingDialogShowing = false;
                    dialog.dismiss();
                    finish();
                }
            });

            // Back or a tap outside the dialog cancels it like the negative button.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionsMissingDialogShowing = false;
                    finish();
                }
            });

            builder.show();
        }
    }

    /**
     * Runtime permissions exist only from API level 23 (M), so older devices always get false.
     * From M on, one denied permission is enough: if only CALL_PHONE is denied, the result is true
     * and the dialog appears.
     */
    public static boolean arePermissionsMissing(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return  (context.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                     context.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                     context.checkSelfPermission( Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
                     context.checkSelfPermission( Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
                     context.checkSelfPermission( Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                     context.checkSelfPermission( Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
                     context.checkSelfPermission( Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED ||
                     context.checkSelfPermission( Manifest.permission.WAKE_LOCK ) != PackageManager.PERMISSION_GRANTED ||
                     context.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED

            );
        } else {
            return false;
        }
    }

    /**
     * A separate subscriber object, registered and unregistered together with the activity itself,
     * which holds the handlers for state, message and stamp events.
     */
    private Object stampHandler = new Object() {

        @Subscribe
        public void handleContentUpdate(PMState evt) {
            PMActivity.this.handleContentUpdate();
        }

        @Subscribe
        public void handleCroutonMessage(PMCroutonMessage message) {
            // The crouton is attached to this activity and uses the text and style carried by the
            // event.
            Crouton.makeText(PMActivity.this, message.message, message.style).show();
        }

        @Subscribe
        public void handleStampEvent(final PMStampEvent evt) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(PMActivity.this);
            builder.setTitle(getString(R.string.dialog_stamp_title));

            PMDataProvider data = PMApp.from( getApplicationContext() ).getDataProvider();
            // A JOB stamp is handled only while a time entry is running (currentTime is not null).
            // Otherwise the event is dropped without a dialog. TIME stamps always get a dialog.
            if (evt.type != PMDataProvider.EntryType.JOB || data.getCurrentState().currentTime != null) {

                // Each case assigns this again from isEntryStarting, where true means the stamp
                // would start an entry.
                boolean stopping = true;
                switch (evt.type) {
                    case JOB:
                        stopping = !data.isEntryStarting( evt.stampID, PMDataProvider.EntryType.JOB );

                        if (stopping) {
                            // Every occurrence of the placeholder @@ID@@ in the localized text is
                            // replaced with the stamp ID, inserted as-is.
                            builder.setMessage( getString( R.string.dialog_stamp_job_end ).replace("@@ID@@", evt.stampID) );
                        } else {
                            builder.setMessage( getString( R.string.dialog_stamp_job_start ).replace("@@ID@@", evt.stampID) );
                        }

                        // The comment view is inflated in both cases so the click listener can
                        // look up the field, but it is put in the dialog only when a job is
                        // starting.
                        final View entry = LayoutInflater.from( getApplicationContext() ).inflate(R.layout.view_commententry, null);
                        if (!stopping) {
                            builder.setView(entry);
                        }

                        builder.setPositiveButton(R.string.button_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText comment = (EditText) entry.findViewById(R.id.comment_entry);
                                // The two-argument stamp call is used only when the inflated
                                // layout has no comment_entry view. Otherwise the field's text,
                                // which may be empty, is passed.
                                if (comment != null) {
                                    PMApp.from(getApplicationContext()).getDataProvider().stamp(evt.stampID, comment.getText().toString(), PMDataProvider.EntryType.JOB);
                                } else {
                                    PMApp.from(getApplicationContext()).getDataProvider().stamp(evt.stampID, PMDataProvider.EntryType.JOB);
                                }
                            }
                        });
                        break;
                    case TIME:
                        stopping = !data.isEntryStarting( evt.stampID, PMDataProvider.EntryType.TIME );
                        // The time config's timeName takes the place of @@ID@@ in the message, so
                        // the user sees a name rather than the raw ID.
                        PMTimeConfig cfg = data.getTimeConfig( evt.stampID );
                        if (stopping) {
                            builder.setMessage( getString( R.string.dialog_stamp_time_stop ).replace( "@@ID@@",cfg.timeName) );
                        } else {
                            builder.setMessage( getString( R.string.dialog_stamp_time_start ).replace( "@@ID@@",cfg.timeName) );
                        }
                        builder.setPositiveButton( getString( R.string.button_positive ), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PMApp.from( getApplicationContext() ).getDataProvider().stamp(evt.stampID, PMDataProvider.EntryType.TIME);
                            }
                        });
                        break;
                }

                // With a null listener the negative button only closes the dialog, and nothing is
                // stamped.
                builder.setNegativeButton( getString( R.string.button_negative ), null );

                builder.show();
            }
        }
    };
}
