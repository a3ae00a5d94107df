/*
 * Gathers the current user's closed, unsynced time and job entries from the local database and
 * turns them into flat send records with formatted timestamps. It wraps them with counts, user and
 * device info in one JSON body and PUTs it to an upload endpoint, read from preferences, through
 * the app's Volley queue. A static flag stops overlapping runs; it is set when doSync starts and
 * cleared on every exit path, including inside the asynchronous listeners. On an "OK" reply the
 * queried entities are marked synced, the success time is stored, and confirmation and done events
 * are posted on the app bus; failures post an alert.
 */
package at.jaldatec.android.arbeitszeit.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.R;
import at.jaldatec.android.arbeitszeit.data.config.PMSendJobConfig;
import at.jaldatec.android.arbeitszeit.data.config.PMSendTimeConfig;
import at.jaldatec.android.arbeitszeit.events.PMCroutonMessage;
import at.jaldatec.android.arbeitszeit.events.PMSyncDoneEvent;
import at.jaldatec.android.arbeitszeit.util.JSONBodyRequest;
import at.jaldatec.android.arbeitszeit.util.PMConfig;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PMSyncProvider {

    /**
     * Static, so it is shared by every instance and no second provider can start a sync while one
     * is waiting for its reply; volatile, so a value cleared in a callback is seen by later doSync
     * calls.
     */
    private static volatile boolean isSyncing = false;


    private Context mContext;

    public PMSyncProvider(Context ctx) {
        mContext = ctx;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount gives false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        // Unlike the writable check, a read-only mount also counts here.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }


    /**
     * synchronized only serializes calls on this instance, and the method returns before the
     * network reply arrives, so the static flag is what blocks overlap across instances and during
     * the request.
     */
    public synchronized void doSync() {

        // A refused call returns silently, with no message to the user.
        if(isSyncing)
            return;

        Log.d("SYNC","CALLED");

        try {
            // Set before any database work, so every path out of this try, including the outer
            // SQLException catch, must clear it again.
            isSyncing = true;
            final Dao<PMTimeEntry, Integer> timeDAO = PMApp.from(mContext).getDatabase().getDao(PMTimeEntry.class);
            final Dao<PMJobEntry, Integer> jobDAO = PMApp.from(mContext).getDatabase().getDao(PMJobEntry.class);

            // Created per call and used only on this thread; entry dates are sent as
            // day.month.year with a 24-hour time.
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

            final String userID = PMApp.from(mContext).getDataProvider().getUserID();

            QueryBuilder<PMTimeEntry, Integer> timeQueryBuilder = timeDAO.queryBuilder();
            // Only this user's CLOSED, not-yet-synced entries, oldest first, so the uploaded times
            // array is in chronological order.
            timeQueryBuilder.where().eq("userID", userID).and().eq("isSynched", false).and().eq("state", PMTimeEntry.State.CLOSED);
            timeQueryBuilder.orderBy("startDate", true);

            QueryBuilder<PMJobEntry, Integer> jobQueryBuilder = jobDAO.queryBuilder();
            jobQueryBuilder.where().eq("userID", userID).and().eq("isSynched", false).and().eq("state", PMTimeEntry.State.CLOSED);
            jobQueryBuilder.orderBy("startDate", true);

            final PreparedQuery<PMTimeEntry> prep_times = timeQueryBuilder.prepare();
            final PreparedQuery<PMJobEntry> prep_jobs = jobQueryBuilder.prepare();

            // These same lists are marked synced in the response listener, so entries closed after
            // this query are left for the next sync.
            List<PMTimeEntry> timeEntries = timeDAO.query(prep_times);
            List<PMJobEntry> jobEntries = jobDAO.query(prep_jobs);

            List<PMSendTimeConfig> sendTimes = new ArrayList<PMSendTimeConfig>();
            List<PMSendJobConfig> sendJobs = new ArrayList<PMSendJobConfig>();

            // Nothing to upload in either list: alert the user, clear the flag and stop before any
            // request is built.
            if ((timeEntries == null || timeEntries.size() == 0) && (jobEntries == null || jobEntries.size() == 0)) {

                try {
                    PMCroutonMessage msg = new PMCroutonMessage();
                    msg.style = Style.ALERT;
                    msg.message = mContext.getString(R.string.error_sync_nodata);
                    PMApp.from(mContext).getDataProvider().getBus().post(msg);
                    isSyncing = false;
                    return;
                } catch (Exception e) {

                }
            }

            for (PMTimeEntry te : timeEntries) {
                // The query already restricts state to CLOSED, so this check is a second filter;
                // skipped entries are still marked synced on success because the listener walks
                // the full query lists.
                if (te.state == PMTimeEntry.State.OPEN || te.state == PMTimeEntry.State.NONE) {
                    continue;
                }

                PMSendTimeConfig stc = new PMSendTimeConfig();
                stc.startTime = dateTimeFormat.format(te.startDate);
                stc.endTime = dateTimeFormat.format(te.endDate);
                stc.endLocation = te.endLocation;
                stc.startLocation = te.startLocation;
                // configEntry is loaded together with the entry (foreignAutoRefresh), so its
                // timeID is available here.
                stc.timeID = te.configEntry.timeID;
                sendTimes.add(stc);
            }

            for (PMJobEntry je : jobEntries) {
                if (je.state == PMTimeEntry.State.OPEN || je.state == PMTimeEntry.State.NONE) {
                    continue;
                }

                PMSendJobConfig sjc = new PMSendJobConfig();
                sjc.startTime = dateTimeFormat.format(je.startDate);
                sjc.startLocation = je.startLocation;
                sjc.comment = je.comment;
                sjc.endTime = dateTimeFormat.format(je.endDate);
                sjc.endLocation = je.endLocation;
                // The job's ID goes into the send record's timeID field; userID is left unset per
                // record because the user is sent once in the wrapper.
                sjc.timeID = je.configEntry.jobID;
                sendJobs.add(sjc);
            }

            Gson gson = new Gson();
            UserWrapper wrapper = new UserWrapper();
            // Counts come from the filtered send lists, not the raw query results.
            wrapper.countJobs = sendJobs.size();
            wrapper.countTimes = sendTimes.size();
            wrapper.userID = userID;
            // Replaces the field initializer's value with the time the payload is built.
            wrapper.sendDate = new Date();
            wrapper.deviceID = PMConfig.getDeviceID(mContext);

            wrapper.times = sendTimes;
            wrapper.jobs = sendJobs;

            // Gson writes sendDate in its own default date format, not the pattern used for entry
            // times.
            String json_str = gson.toJson(wrapper);

            Log.d("SYNC",json_str);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The uploadApi preference overrides the built-in default endpoint.
            String url = sharedPref.getString("uploadApi", "https://api.sync-server.example/postdata.php");

            try {
                // The Gson string is parsed back into a JSONObject because JSONBodyRequest takes
                // one; a parse failure goes to the JSONException catch below.
                JSONObject obj = new JSONObject(json_str);
                JSONBodyRequest req = new JSONBodyRequest(
                        Request.Method.PUT,
                        url, obj,

                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                try {
                                    // getString throws JSONException when "success" is missing.
                                    // Only the exact value "OK" counts; any other reply falls
                                    // through to finally, which clears the flag without a message.
                                    if (jsonObject.getString("success") != null && jsonObject.getString("success").equals("OK")) {

                                        // If an update throws partway, entries already updated
                                        // stay marked synced, the rest do not, and no success
                                        // message is posted.
                                        for (PMJobEntry entry : jobEntries) {
                                            entry.isSynched = true;
                                            jobDAO.update(entry);
                                        }

                                        for (PMTimeEntry entry : timeEntries) {
                                            entry.isSynched = true;
                                            timeDAO.update(entry);
                                        }


                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                                        // Stored as epoch milliseconds.
                                        editor.putLong("lastSuccSync", (new Date()).getTime());
                                        editor.commit();

                                        // Cleared before the events are posted, so a sync started
                                        // in reaction to them is not refused.
                                        isSyncing = false;

                                        try {

                                            PMCroutonMessage msg = new PMCroutonMessage();
                                            msg.style = Style.CONFIRM;
                                            msg.message = mContext.getString(R.string.info_sync_success);
                                            PMApp.from(mContext).getDataProvider().getBus().post(msg);
                                            PMApp.from(mContext).getDataProvider().getBus().post(new PMSyncDoneEvent());
                                        } catch (Exception e) {
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (SQLException e)
                                {
                                    e.printStackTrace();
                                }
                                finally {
                                    // Covers non-OK replies and caught exceptions, so the flag
                                    // never stays set after a server response.
                                    isSyncing = false;
                                }
                            }

                        }
                        , new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network or HTTP failure: nothing is marked synced, the user sees an
                        // alert, and the flag is cleared.
                        volleyError.printStackTrace();
                        try {

                            PMCroutonMessage msg = new PMCroutonMessage();
                            msg.style = Style.ALERT;
                            msg.message = mContext.getString(R.string.error_sync);
                            PMApp.from(mContext).getDataProvider().getBus().post(msg);
                        } catch (Exception e) {

                        }
                        finally {
                            isSyncing = false;
                        }
                    }
                });

                // Queued only; doSync returns now and the flag stays set until one of the
                // listeners runs.
                PMApp.from(mContext).getVolleyQueue().add(req);
            } catch (JSONException e) {
                try {

                    PMCroutonMessage msg = new PMCroutonMessage();
                    msg.style = Style.ALERT;
                    msg.message = mContext.getString(R.string.error_sync);
                    PMApp.from(mContext).getDataProvider().getBus().post(msg);
                } catch (Exception e2) {

                }
                finally {
                    isSyncing = false;
                }


            }
        }
        catch(SQLException ex)
        {
            // Failure getting a DAO or running a query clears the flag with no message shown.
            isSyncing = false;
        }
    }




    /**
     * Root of the upload payload; Gson turns each field name into a JSON key, and api is a fixed
     * format marker of 1.
     */
    private class UserWrapper
    {
        public int countTimes;
        public int countJobs;
        public String userID;
        public String deviceID;
        public int api = 1;
        public Date sendDate = new Date();
        public List<PMSendTimeConfig> times;
        public List<PMSendJobConfig> jobs;
    }



}
