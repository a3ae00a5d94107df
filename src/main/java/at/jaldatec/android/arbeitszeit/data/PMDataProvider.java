/*
 * Keeps a user's work-time and job stamps in a local ORMLite database, tracks the currently open
 * time and job entries in a shared PMState, and refreshes configuration data from a server. A
 * stamp runs on an AsyncTask and goes to _stampTime or _stampJob, which open or close entries
 * through the DAOs and change mCurrentState; updateState then rebuilds that state from the
 * database and posts it, with a message, on the Otto bus. updateConfigs fetches JSON through
 * Volley, replaces the config tables and preference values in the background, and posts a success
 * or failure event; needsConfig decides when a refresh is due. The query methods read configs and
 * past entries for the user ID stored in the shared preferences. updateState must run before
 * isEntryStarting or any stamp, because those dereference mCurrentState.
 */
package at.jaldatec.android.arbeitszeit.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.PMBackgroundService;
import at.jaldatec.android.arbeitszeit.R;
import at.jaldatec.android.arbeitszeit.data.config.PMApiConfig;
import at.jaldatec.android.arbeitszeit.data.config.PMJobConfig;
import at.jaldatec.android.arbeitszeit.data.config.PMTimeConfig;
import at.jaldatec.android.arbeitszeit.data.exceptions.PMJobWithoutTimeException;
import at.jaldatec.android.arbeitszeit.data.exceptions.PMTimeNotFoundException;
import at.jaldatec.android.arbeitszeit.data.exceptions.PMWrongOfftimeException;
import at.jaldatec.android.arbeitszeit.events.PMActivityEvent;
import at.jaldatec.android.arbeitszeit.events.PMCroutonMessage;
import at.jaldatec.android.arbeitszeit.events.PMSettingsUpdateErrorEvent;
import at.jaldatec.android.arbeitszeit.events.PMSettingsUpdateEvent;
import at.jaldatec.android.arbeitszeit.events.PMStampDoneEvent;
import at.jaldatec.android.arbeitszeit.util.PMBus;
import at.jaldatec.android.arbeitszeit.util.PMConfig;
import at.jaldatec.android.arbeitszeit.util.PMGsonRequest;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.otto.Produce;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * business logic for the application.
 * takes care of the time and job entries in the database,
 * the configuration update and the current stamping state.
 *
 */
public class PMDataProvider {

    /**
     * Created lazily by getBus; every post in this class goes through getBus, so the bus exists
     * and this provider is registered on it before the first event is sent.
     */
    private volatile PMBus mBus;
    /**
     * Holds the open time entry and the open job entry. updateState replaces it, the stamp helpers
     * change it in place, and getCurrentState hands it to bus subscribers. It stays null until
     * updateState has run once.
     */
    private PMState mCurrentState;
    private Context mContext;

    /**
     * Tells stamp how to treat an id. With INVALID, stamp writes nothing to the database and only
     * shows the error message.
     */
    public enum EntryType {
        JOB,
        TIME,
        INVALID
    };

    public PMDataProvider(Context ctx){
        mContext = ctx;
    }

    public PMBus getBus(){
        if (mBus == null){
            mBus = new PMBus();
            mBus.register(this);
        }
        return mBus;
    }

    /**
     * Removes job and time entries that are marked as synched and that ended more than 6*200 =
     * 1200 hours (50 days) ago. Unsynched entries stay, whatever their age. Job entries are
     * deleted before time entries. Any failure is only printed, so the caller can't tell whether
     * rows were removed.
     */
    public void deleteOldUnsynchedEntries(){
        try {
            final Dao<PMTimeEntry,Integer> timeDAO = PMApp.from(mContext).getDatabase().getDao(PMTimeEntry.class);
            final Dao<PMJobEntry,Integer> jobDAO = PMApp.from(mContext).getDatabase().getDao(PMJobEntry.class);
            DeleteBuilder<PMJobEntry,Integer> jbuilder = jobDAO.deleteBuilder();
            DeleteBuilder<PMTimeEntry,Integer> tbuilder = timeDAO.deleteBuilder();
            Calendar c  = Calendar.getInstance();
            c.setTime(new Date());
            // Subtracting 1200 hours moves the cutoff back 50 days from now.
            c.add(Calendar.HOUR,-(6*200));
            jbuilder.where().lt("endDate",c.getTime()).and().eq("isSynched",true);
            jbuilder.delete();
            tbuilder.where().lt("endDate",c.getTime()).and().eq("isSynched",true);
            tbuilder.delete();
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * has access to the database. this method should be used anytime
     * the status of the application needs to be restored.
     */
    public synchronized void updateState() {
        // A fresh PMState is built on each call, so state left over from _stampTime or _stampJob
        // is replaced by what the database holds. That happens even when the query below fails.
        mCurrentState = new PMState();
        try {
            final Dao<PMTimeEntry,Integer> timeDAO = PMApp.from(mContext).getDatabase().getDao(PMTimeEntry.class);
            final Dao<PMJobEntry,Integer> jobDAO = PMApp.from(mContext).getDatabase().getDao(PMJobEntry.class);

            // Every query here is limited to the current user ID, so entries left open by another
            // user ID don't count as the current state.
            String userID = getUserID();

            // get last open timeentry (should only be one.. but better more)
            QueryBuilder<PMTimeEntry,Integer> timeQueryBuilder = timeDAO.queryBuilder();
            timeQueryBuilder.where().eq("state", PMTimeEntry.State.OPEN).and().eq("userID",userID);
            // Newest start first. When exactly one row comes back, it becomes the current time
            // entry.
            timeQueryBuilder.orderBy("startDate", false);
            List<PMTimeEntry> timeEntries = timeQueryBuilder.query();

            // An empty result means the user is not stamped in. Both fields are cleared
            // explicitly.
            if ((timeEntries == null) || (timeEntries.size() == 0)){
                // there are no open time entries :)
                mCurrentState.currentTime = null;
                mCurrentState.currentJob = null;
            } else if (timeEntries.size() > 1) {
                // report the error, something went really wrong if we have more than one
                // open time entry
                Log.d("BUS", "exception ");

            } else {
                // Only the single-row case reaches here. With several open rows, neither field is
                // assigned above and only a log line is written.
                mCurrentState.currentTime = timeEntries.get(0);
            }

            if (mCurrentState.currentTime != null){
                // time entry is open, check for job entries
                QueryBuilder<PMJobEntry,Integer> jobQueryBuilder = jobDAO.queryBuilder();
                // Open job entries are searched only under the current time entry's id. A job left
                // open under some other time entry is therefore ignored.
                jobQueryBuilder.where().eq("state",PMTimeEntry.State.OPEN).and()
                                       .eq("timeEntry_id",mCurrentState.currentTime.id).and()
                                       .eq("userID",userID);
                jobQueryBuilder.orderBy("startDate", false);
                List<PMJobEntry> jobEntries = jobQueryBuilder.query();

                if ((jobEntries == null) || (jobEntries.size() == 0)){
                    // all is fine - no open job entries :)
                    mCurrentState.currentJob = null;
                } else {
                    // Ordered by startDate descending, so if several jobs are open the most
                    // recently started one becomes current.
                    mCurrentState.currentJob = jobEntries.get(0);
                }
            }

            // Posting the new state lets subscribers refresh. The same object is later returned by
            // the @Produce method.
            getBus().post(mCurrentState);

        } catch (SQLException e) {
            e.printStackTrace();
            Log.d("BUS","exception ");
        }
    }


    /**
     * updates the configuration database with data from the online server.
     * a notification is being sent if the update has been finished
     */
    public synchronized void updateConfigs() {
        try {
            // dont forget to delete from both tables :D
            final Dao<PMTimeConfig, String> timeConfigDAO = PMApp.from(mContext).getDatabase().getDao(PMTimeConfig.class);

            final Dao<PMJobConfig, String> jobConfigDAO = PMApp.from(mContext).getDatabase().getDao(PMJobConfig.class);

            // The server URL comes from the "configApi" preference and falls back to the built-in
            // address. The device id is added as a query parameter.
            String configApi = PreferenceManager.getDefaultSharedPreferences(mContext).getString("configApi", "https://api.timeclock.example/data.php");

            // Request a json response from the provided URL.
            PMGsonRequest<PMApiConfig> jsObjRequest =
                    new PMGsonRequest<PMApiConfig>(Request.Method.GET,
                            configApi + "?deviceID=" + PMConfig.getDeviceID(mContext),
                            PMApiConfig.class, null, new Response.Listener<PMApiConfig>() {

                        @Override
                        public void onResponse(final PMApiConfig pmApiConfig) {
                            // The response handler moves the database and preference work onto an
                            // AsyncTask, so it runs off the thread that delivers the Volley
                            // response.
                            new AsyncTask<Context, Integer, String>() {
                                @Override
                                protected String doInBackground(Context... contexts) {
                                    try {
                                        Log.d("CONFIG", "received result");
                                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        // Both config tables are emptied only once the answer
                                        // has arrived; if the request fails, the configs stored
                                        // so far stay in place.
                                        timeConfigDAO.deleteBuilder().delete();
                                        jobConfigDAO.deleteBuilder().delete();
                                        // The server's fetch interval is stored under
                                        // "configUpdateInterval", which needsConfig reads to
                                        // decide when the next refresh is due.
                                        editor.putLong("configUpdateInterval", pmApiConfig.api_fetch_interval);
                                        editor.putString("uploadApi", pmApiConfig.upload_api);
                                        editor.putString("offTimeReminder", pmApiConfig.off_time_reminder_hour);
                                        editor.putString("adminPIN", pmApiConfig.adminPIN);
                                        editor.putString("syncTime", pmApiConfig.sync_time);
                                        editor.putString("montagePlanUrl", pmApiConfig.pdf_url);
                                        Log.d("CONFIG", pmApiConfig.pdf_url);
                                        // Time configs are written one at a time with
                                        // createOrUpdate. The job lists below are written in batch
                                        // tasks.
                                        for (PMTimeConfig cfg : pmApiConfig.times) {
                                            timeConfigDAO.createOrUpdate(cfg);
                                        }
                                        // Each of the three job lists is optional. A missing list
                                        // leaves no rows of that type, because the table was
                                        // emptied above.
                                        if (pmApiConfig.jobs != null) {
                                            jobConfigDAO.callBatchTasks(new Callable<Void>() {
                                                @Override
                                                public Void call() throws Exception {
                                                    for (PMJobConfig cfg : pmApiConfig.jobs) {
                                                        // The list a config arrives in decides its jobType:
                                                        // jobs become JOB, breaks become PAUSE and
                                                        // static_jobs become GENERIC. getJobConfig,
                                                        // getPauseConfigs and getLastRecentJobs filter on
                                                        // that type.
                                                        cfg.jobType = PMJobConfig.JobType.JOB;
                                                        // jobSearchID is the jobID with dashes and spaces
                                                        // removed, so "12-34-5678-9" becomes "123456789".
                                                        // getJobConfigLike searches this column.
                                                        cfg.jobSearchID = cfg.jobID.replaceAll("-", "").replaceAll(" ", "");
                                                        jobConfigDAO.createOrUpdate(cfg);
                                                    }
                                                    return null;
                                                }
                                            });
                                        }
                                        if (pmApiConfig.breaks != null) {
                                            jobConfigDAO.callBatchTasks(new Callable<Void>() {
                                                @Override
                                                public Void call() throws Exception {
                                                    for (PMJobConfig cfg : pmApiConfig.breaks) {
                                                        cfg.jobType = PMJobConfig.JobType.PAUSE;
                                                        cfg.jobSearchID = cfg.jobID.replaceAll("-", "").replaceAll(" ", "");
                                                        jobConfigDAO.createOrUpdate(cfg);
                                                    }
                                                    return null;
                                                }
                                            });
                                        }
                                        if (pmApiConfig.static_jobs != null) {
                                            jobConfigDAO.callBatchTasks(new Callable<Void>() {
                                                @Override
                                                public Void call() throws Exception {
                                                    for (PMJobConfig cfg : pmApiConfig.static_jobs) {
                                                        cfg.jobType = PMJobConfig.JobType.GENERIC;
                                                        cfg.jobSearchID = cfg.jobID.replaceAll("-", "").replaceAll(" ", "");
                                                        jobConfigDAO.createOrUpdate(cfg);
                                                    }
                                                    return null;
                                                }
                                            });
                                        }
                                        // lastUpdateDate and the preference values above are
                                        // committed only after every database write has succeeded.
                                        // After an exception, needsConfig still sees the previous
                                        // update time and asks for a refresh.
                                        editor.putLong("lastUpdateDate", System.currentTimeMillis());
                                        editor.commit();
                                        Log.d("CONFIG", "done updating database");

                                        // The sync service starts only after a successful refresh,
                                        // once the new uploadApi and syncTime preferences are
                                        // committed.
                                        PMBackgroundService.startSyncService(mContext);

                                        getBus().post(new PMSettingsUpdateEvent());
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        Log.d("CONFIG", "SQL Rest Error: " + e.getMessage());
                                        // SQL errors and all other failures inside the background
                                        // task post the same error event, so subscribers handle
                                        // every failure the same way.
                                        getBus().post(new PMSettingsUpdateErrorEvent());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d("CONFIG", "Rest Error: " + e.getMessage());
                                        getBus().post(new PMSettingsUpdateErrorEvent());
                                    }
                                    return null;
                                }
                            }.execute(mContext);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            volleyError.printStackTrace();
                            Log.d("CONFIG", "Volley Rest Error: " + volleyError.getMessage());
                            // Network or parse failures never reach the AsyncTask, so the config
                            // tables and preferences stay as they were.
                            getBus().post(new PMSettingsUpdateErrorEvent());
                        }
                    });

            // Add the request to the RequestQueue.
            PMApp.from(mContext).getVolleyQueue().add(jsObjRequest);
        } catch (SQLException e) {
            // This catch covers only the two DAO lookups; errors in the request itself are
            // reported through the error listener.
            e.printStackTrace();
        }
    }


    /**
     * Same as the three-argument stamp with no comment. The comment is only stored on newly
     * created job entries.
     */
    public synchronized void stamp(final String timeId, final EntryType type) {
        stamp(timeId, null, type);
    }


    /**
     * create a new time or job entry, which is to happen very often
     * therefore all the tasks are being executed in an own, new ASync Thread
     * which reports its results through the OTTO EventBus.
     *
     * @param timeId the time or job id to stamp
     */
    public synchronized void stamp(final String timeId, final String comment, final EntryType type) {
        // A null id is rejected before anything is posted, so no PMActivityEvent(true) is sent
        // without its matching false.
        if (timeId == null)
            throw new RuntimeException("No Time provided. die!");

        // Marks the start of background work. onPostExecute posts PMActivityEvent(false) after
        // doInBackground returns, including after the catch branch.
        getBus().post(new PMActivityEvent(true));

        // async task to post and update the state
        new AsyncTask<Context, Integer, String>() {
            @Override
            protected String doInBackground(Context... contexts) {
                try {
                    final Dao<PMTimeEntry, Integer> timeDAO = PMApp.from(mContext).getDatabase().getDao(PMTimeEntry.class);
                    final Dao<PMJobEntry, Integer> jobDAO = PMApp.from(mContext).getDatabase().getDao(PMJobEntry.class);
                    String userID = getUserID();
                    // The location is read once and used as the start or end location of every
                    // entry created or closed in this stamp.
                    String location = PMLocationManager.getInstance().getLocation();

                    // INVALID matches neither case, so no entry is written. It is handled by the
                    // else branch below.
                    switch (type) {
                        case TIME:
                            _stampTime(timeDAO, jobDAO, timeId, userID, location);
                            break;
                        case JOB:
                            _stampJob(timeDAO, jobDAO, timeId, userID, location, comment);
                            break;
                    }

                    // clear the cache
                    timeDAO.clearObjectCache();
                    jobDAO.clearObjectCache();

                    if (type != EntryType.INVALID) {
                        // updateState rebuilds mCurrentState from the database after _stampTime or
                        // _stampJob has already changed it, so the posted state matches the stored
                        // rows.
                        updateState();

                        // notify successful stamp
                        getBus().post(new PMStampDoneEvent());

                        // show confirmation message
                        PMCroutonMessage msg = new PMCroutonMessage();
                        msg.style = Style.CONFIRM;
                        // The confirmation text comes from a string resource, with the @@ID@@
                        // placeholder replaced by the stamped id.
                        msg.message = mContext.getString(R.string.info_stamp).replace("@@ID@@", timeId);
                        getBus().post(msg);
                    } else {
                        PMCroutonMessage msg = new PMCroutonMessage();
                        msg.style = Style.ALERT;
                        msg.message = mContext.getString(R.string.error_stamp).replace("@@ID@@", timeId);
                        getBus().post(msg);
                    }

                } catch (Exception e) {
                    // Exceptions from the helpers end up here, such as PMTimeNotFoundException for
                    // an unknown id or PMJobWithoutTimeException when no time entry is open.
                    // updateState is not called, so the in-memory state may differ from the
                    // database until the next updateState.
                    e.printStackTrace();
                    PMCroutonMessage msg = new PMCroutonMessage();
                    msg.style = Style.ALERT;
                    msg.message = mContext.getString(R.string.error_stamp).replace("@@ID@@", timeId);
                    getBus().post(msg);
                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                getBus().post(new PMActivityEvent(false));
            }
        }.execute(mContext);
    }

    /**
     * Predicts whether stamping entryId would open a new entry (true) or close the current one
     * (false). For TIME the id is not compared: any time stamp closes an open time entry. For JOB,
     * an open job with jobID "12-34-5678-9" gives false for that same id and true for any other
     * id. INVALID falls through and gives true.
     */
    public synchronized boolean isEntryStarting(String entryId, EntryType type){
        boolean res = true;
        switch(type){
            case TIME:
                res = (mCurrentState.currentTime == null);
                break;
            case JOB:
                res =  ((mCurrentState.currentJob == null) ||
                        (!mCurrentState.currentJob.configEntry.jobID.equals(entryId)));
                break;
        }
        return res;
    }

    private synchronized void _stampTime(Dao<PMTimeEntry, Integer> tdao,
                            Dao<PMJobEntry, Integer> jdao, String timeId, String userID, String location)
            throws SQLException, PMWrongOfftimeException, PMTimeNotFoundException {

        // The id is looked up in the time config table. An unknown id throws before the state or
        // the database is touched.
        PMTimeConfig cfg = getTimeConfig(timeId);

        if (cfg == null){
            throw new PMTimeNotFoundException();
        }else if (mCurrentState.currentTime == null) {
            // we have not yet started working, create new time entry
            PMTimeEntry newEntry = createNewTimeEntry(tdao, timeId, userID, location, cfg);
            mCurrentState.currentTime = newEntry;
            mCurrentState.currentJob = null;
        } else {
            // The open job is closed before its time entry, so no job stays open under a closed
            // time entry. Both get the same location and nearly the same end time.
            if (mCurrentState.currentJob != null){
                closeCurrentJobEntry(jdao, location);
            }
            closeCurrentTimeEntry(tdao, location);
            mCurrentState.currentTime = null;
            mCurrentState.currentJob = null;
        }
    }


    /**
     * stamps a specific job. there are basically two things one can do:
     *            - check if there is no job running at the moment, if so .. create new one
     *            - if there is a job running, check if it is the same job or not
     *              - if it is the same, close it, else close old and create a new one
     * @param jobId the job id
     */
    private synchronized void _stampJob(Dao<PMTimeEntry,Integer> timeDAO,
                           Dao<PMJobEntry, Integer> dao, String jobId, String userID, String location,
                           final String comment) throws PMJobWithoutTimeException, SQLException, PMTimeNotFoundException {

        // The config must exist even when the call will only close the current job. Otherwise
        // PMTimeNotFoundException is thrown and nothing changes.
        PMJobConfig cfg = getJobConfig(jobId);

        if (cfg == null){
            throw new PMTimeNotFoundException();
        } else if (mCurrentState.currentTime == null) {
            // cannot create a job without a prior created time entry
            throw new PMJobWithoutTimeException();
        } else if (mCurrentState.currentJob == null) {
            // no job is running atm (but there is a time entry) - create a new job
            createNewJobEntry(dao, jobId, userID, location, comment, cfg);
        } else if (mCurrentState.currentJob.configEntry.jobID.equals(jobId)) {
            // the current job is the same job as the new one - stamp it and close it
            closeCurrentJobEntry(dao, location);

        } else {
            // there is a job running at the moment, but it is a different job, close the current one
            // and create a new one
            closeCurrentJobEntry(dao, location);
            // closeCurrentJobEntry sets currentJob to null before createNewJobEntry stores the new
            // job there, and the new job is linked to the same open time entry.
            createNewJobEntry(dao, jobId, userID, location, comment, cfg);

        }
    }

    /**
     * Precondition: mCurrentState.currentTime is not null. The entry gets end date, CLOSED state
     * and end location, is written back with update, and is then cleared from the state.
     */
    private void closeCurrentTimeEntry(Dao<PMTimeEntry,Integer> tdao, String location) throws SQLException {

        // mark the current time entry as closed and save it into the database

        mCurrentState.currentTime.endDate = new Date();
        mCurrentState.currentTime.state = PMTimeEntry.State.CLOSED;
        mCurrentState.currentTime.endLocation = location;

        // update writes the existing row with the same id, so the entry keeps its start data.
        tdao.update(mCurrentState.currentTime);
        mCurrentState.currentTime = null;


    }

    /**
     * Builds an OPEN time entry for the current user, linked to the config found for timeId, and
     * inserts it. The caller stores the returned entry as the current time.
     */
    private PMTimeEntry createNewTimeEntry(Dao<PMTimeEntry,Integer> tdao,
                                           String timeId, String userID, String location, PMTimeConfig cfg) throws SQLException {
        // create new PMTimeEntry - we are not working yet so we can create a new one
        PMTimeEntry newEntry = new PMTimeEntry();
        newEntry.startDate = new Date();
        newEntry.userID = userID;
        newEntry.startLocation = location;
        newEntry.configEntry = cfg;
        newEntry.state = PMTimeEntry.State.OPEN;
        // Dao.create stores the generated id in the entry.
        tdao.create(newEntry);
        return newEntry;
    }

    /**
     * Precondition: mCurrentState.currentJob is not null. Closes the job like
     * closeCurrentTimeEntry does and leaves the time entry open.
     */
    private void closeCurrentJobEntry(Dao<PMJobEntry,Integer> dao, String location) throws SQLException {
        // mark the current job entry as closed and save it into the database

        mCurrentState.currentJob.endDate = new Date();
        mCurrentState.currentJob.endLocation = location;
        mCurrentState.currentJob.state = PMTimeEntry.State.CLOSED;
        dao.update(mCurrentState.currentJob);
        mCurrentState.currentJob = null;
    }

    /**
     * Precondition: mCurrentState.currentTime is not null, which _stampJob checks first. The new
     * job is linked to that time entry and becomes the current job.
     */
    private void createNewJobEntry(Dao<PMJobEntry,Integer> dao, String jobId, String userID, String location, String comment, PMJobConfig cfg) throws SQLException {
        // create new JobEntry for the current time entry
        PMJobEntry newEntry = new PMJobEntry();
        newEntry.startDate = new Date();
        newEntry.userID = userID;
        newEntry.startLocation = location;
        newEntry.state = PMTimeEntry.State.OPEN;
        // This link is the timeEntry_id that updateState uses to find open jobs, so a job created
        // without it would not be restored as current.
        newEntry.timeEntry = mCurrentState.currentTime;

        newEntry.configEntry = cfg;
        newEntry.comment = comment;

        dao.create(newEntry);
        mCurrentState.currentJob = newEntry;
    }


    /**
     * Sorts an id by its form. "12-34-5678-9" (two, two and four digits, then one or more digits,
     * joined by dashes) gives JOB. Anything else that is not null, such as "4600", gives TIME.
     * Only null gives INVALID.
     */
    private EntryType _checkType(String timeId){
        // check type
        if (timeId == null)
            return EntryType.INVALID;

        if (timeId.matches("[0-9]{2}-[0-9]{2}-[0-9]{4}-[0-9]+"))
            return EntryType.JOB;
        return EntryType.TIME;
    }

    @Produce
    public synchronized PMState getCurrentState() {
        return mCurrentState;
    }

    /**
     * Returns true when no time configs are stored or when the interval has passed since the last
     * successful refresh. The default interval is 1000*60*60*24 = 86,400,000 ms (one day). The
     * default lastUpdate of 0 means the check is always due before the first update. On an
     * SQLException the result stays true.
     */
    public boolean needsConfig(){
        long updateInterval, lastUpdate, currentTime;

        boolean res = true;

        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            lastUpdate = sharedPref.getLong("lastUpdateDate",0);
            updateInterval = sharedPref.getLong("configUpdateInterval",1000*60*60*24);
            currentTime = System.currentTimeMillis();
            // daily sync
            Dao<PMTimeConfig,String> timeConfigDAO = PMApp.from(mContext).getDatabase().getDao(PMTimeConfig.class);
            long countof = timeConfigDAO.countOf();
            res = (countof <= 0 || (currentTime >= lastUpdate + updateInterval));

        }catch(SQLException e){
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Returns all time configs sorted by timeName, with the ones that match the "location"
     * preference moved to the front. Any exception, including one from an empty location string,
     * gives null.
     */
    public List<PMTimeConfig> getTimeConfig(){
        List<PMTimeConfig> res;
        try {
            Log.d("QUERYING","executing query");
            QueryBuilder<PMTimeConfig, String> builder = getTimeConfigQueryBuilder();
            builder.orderBy("timeName",true);
            res = builder.query();

            String rawFiliale = PreferenceManager.getDefaultSharedPreferences(mContext).getString("location","4600");
            StringBuilder escFiliale = new StringBuilder(rawFiliale);
            // The location's last character is replaced by '.' and the whole string is wrapped as
            // a pattern. The default "4600" becomes ".460.+", which matches timeIDs of at least
            // six characters whose characters two to four are "460", such as "A4601X".
            escFiliale.setCharAt(rawFiliale.length()-1,'.');
            String filiale = "."+escFiliale.toString()+"+";

            List<PMTimeConfig> top = new ArrayList<PMTimeConfig>();
            Iterator<PMTimeConfig> tci = res.iterator();
            while (tci.hasNext()){
                PMTimeConfig next = tci.next();
                // String.matches needs the whole timeID to match the pattern, not just part of it.
                if (next.timeID.matches(filiale)){
                    top.add(next);
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the list is changed during the loop.
                    tci.remove();
                }
            }

            // The matching configs go first and keep their timeName order. The rest follow, also
            // in name order.
            res.addAll(0,top);
            Log.d("QUERYING","executing query... done");
        }catch(Exception e){
            Log.d("ERROR",e.getMessage());
            e.printStackTrace();
            Log.d("QUERYING","return again");
            res = null;
        }

        return res;
    }

    /**
     * One page of time configs in timeName order: skip offset rows, then return at most limit
     * rows. Returns null on an SQLException.
     */
    public List<PMTimeConfig> getTimeConfig(int limit, int offset){
        List<PMTimeConfig> list = null;
        try {
            QueryBuilder<PMTimeConfig,String> builder = getTimeConfigQueryBuilder();
            builder.offset(offset);
            builder.limit(limit);
            builder.orderBy("timeName", true);
            list = builder.query();
        }catch(SQLException e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Exact lookup by timeID. Returns null both when nothing matches and when the query fails, so
     * callers like _stampTime treat the two the same.
     */
    public PMTimeConfig getTimeConfig(String timeId){
        PMTimeConfig res;
        try {
            QueryBuilder<PMTimeConfig,String> builder = getTimeConfigQueryBuilder();
            builder.where().eq("timeID",timeId);
            res = builder.queryForFirst();
        }catch(SQLException e){
            e.printStackTrace();
            res = null;
        }
        return res;
    }

    /**
     * Exact lookup by jobID, including dashes. Returns null when nothing matches or the query
     * fails.
     */
    public PMJobConfig getJobConfig(String jobId){
        PMJobConfig res;
        try {
            QueryBuilder<PMJobConfig,String> builder = getJobConfigQueryBuilder();
            builder.where().eq("jobID",jobId);
            res = builder.queryForFirst();
        }catch(SQLException e){
            e.printStackTrace();
            res = null;
        }
        return res;
    }


    /**
     * Only configs that updateConfigs loaded from the breaks list (type PAUSE), sorted by jobName.
     * Returns null on error.
     */
    public List<PMJobConfig> getPauseConfigs(){
        List<PMJobConfig> res;
        try {
            Log.d("QUERYING", "executing query");
            QueryBuilder<PMJobConfig,String> builder = getJobConfigQueryBuilder();
            builder.where().eq("jobType",PMJobConfig.JobType.PAUSE);
            builder.orderBy("jobName",true);
            res = builder.query();
            Log.d("QUERYING", "executing query... done");
        }catch(Exception e){
            Log.d("ERROR",e.getMessage());
            e.printStackTrace();
            Log.d("QUERYING","return again");
            res = null;
        }

        return res;
    }


    /**
     * Only configs of type JOB, sorted by jobID. getLastRecentJobs appends this list after the
     * recent and generic configs.
     */
    public List<PMJobConfig> getJobConfig(){
        List<PMJobConfig> res;
        try {
            Log.d("QUERYING", "executing query");
            QueryBuilder<PMJobConfig,String> builder = getJobConfigQueryBuilder();
            builder.where().eq("jobType",PMJobConfig.JobType.JOB);
            builder.orderBy("jobID",true);
            res = builder.query();
            Log.d("QUERYING", "executing query... done");
        }catch(Exception e){
            Log.d("ERROR",e.getMessage());
            e.printStackTrace();
            Log.d("QUERYING","return again");
            res = null;
        }

        return res;
    }

    /**
     * Callback for the asynchronous job lookups. It gets the list on the UI thread, or null when
     * getJobConfigLike fails.
     */
    public interface PMJobSearchReadyListener {
        public void onJobsReady(List<PMJobConfig> configList);
    }

    /**
     * Runs a substring search on jobSearchID in the background and passes the jobName-sorted
     * result to listener. jobSearchID has no dashes or spaces, so "3456" finds the jobID
     * "12-34-5678-9", while a search text containing a dash matches none of them.
     */
    public void getJobConfigLike(final String search, final PMJobSearchReadyListener listener){

        new AsyncTask<PMJobSearchReadyListener, Integer, List<PMJobConfig>>(){
            PMJobSearchReadyListener listener;

            @Override
            protected List<PMJobConfig> doInBackground(PMJobSearchReadyListener... pmJobSearchReadyListeners) {
                List<PMJobConfig> res;
                // The listener comes in as an execute argument and is kept in a field of the task,
                // so onPostExecute can call it.
                this.listener = pmJobSearchReadyListeners[0];

                try {
                    Log.d("QUERYING", "executing query");
                    QueryBuilder<PMJobConfig, String> builder = getJobConfigQueryBuilder();
                    builder.where().like("jobSearchID", "%"+search+"%" );
                    builder.orderBy("jobName", true);
                    res = builder.query();
                    Log.d("QUERYING", "executing query... done");
                } catch (Exception e) {
                    Log.d("ERROR", e.getMessage());
                    e.printStackTrace();
                    Log.d("QUERYING", "return again");
                    res = null;
                }
                return res;

            }

            @Override
            protected void onPostExecute(List<PMJobConfig> pmJobConfigs) {
                super.onPostExecute(pmJobConfigs);
                // onPostExecute runs on the UI thread, so listeners may update views directly.
                listener.onJobsReady(pmJobConfigs);
            }
        }.execute(listener);

    }

    /**
     * Returns the configs of the user's recent time entries. The entries are grouped by
     * configEntry_id, made distinct, ordered by modificationDate descending and capped at amount,
     * and then mapped to their configEntry. SQL errors are rethrown as RuntimeException.
     */
    public List<PMTimeConfig> getLastRecentTimes(int amount){
        try {
            Dao<PMTimeEntry,Integer> timeDao = PMApp.from(mContext).getDatabase().getDao(PMTimeEntry.class);
            QueryBuilder<PMTimeEntry,Integer> builder = timeDao.queryBuilder();
            builder.groupBy("configEntry_id");
            String user = getUserID();
            builder.where().eq("userID",user);
            builder.limit((long) amount);
            builder.distinct();
            builder.orderBy("modificationDate",false);
            Log.d("SQL",builder.prepareStatementString());
            List<PMTimeEntry> qu_cfgs;
            List<PMTimeConfig> cfgs = new ArrayList<PMTimeConfig>();
            qu_cfgs = builder.query();
            for (PMTimeEntry entry : qu_cfgs){
                cfgs.add(entry.configEntry);
            }
            return cfgs;
        }catch(SQLException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a job list in three parts, without repeats: configs of the user's recent job entries
     * first, then GENERIC configs, then all JOB configs from getJobConfig. The list goes to
     * listener on the UI thread.
     */
    public void getLastRecentJobs(final int amount, final PMJobSearchReadyListener listener) {
        new AsyncTask<PMJobSearchReadyListener, Integer, List<PMJobConfig>>() {
            PMJobSearchReadyListener listener;

            @Override
            protected List<PMJobConfig> doInBackground(PMJobSearchReadyListener... pmJobSearchReadyListeners) {
                this.listener = pmJobSearchReadyListeners[0];

                try {
                    Dao<PMJobEntry, Integer> jobDao = PMApp.from(mContext).getDatabase().getDao(PMJobEntry.class);
                    QueryBuilder<PMJobEntry, Integer> builder = jobDao.queryBuilder();
                    builder.groupBy("configEntry_id");
                    builder.where().eq("userID", getUserID());
                    builder.distinct();
                    builder.limit((long) amount);
                    builder.orderBy("modificationDate", false);

                    Dao<PMJobConfig, Integer> configDao = PMApp.from(mContext).getDatabase().getDao(PMJobConfig.class);
                    QueryBuilder<PMJobConfig, Integer> configBuilder = configDao.queryBuilder();
                    // The generic configs are sorted by jobName, so they follow the recent ones in
                    // name order.
                    configBuilder.where().eq("jobType", PMJobConfig.JobType.GENERIC);
                    configBuilder.orderBy("jobName", true);
                    List<PMJobConfig> generic = configBuilder.query();
                    List<PMJobConfig> all = getJobConfig();

                    Log.d("SQL", builder.prepareStatementString());
                    List<PMJobConfig> cfgs = new LinkedList<PMJobConfig>();
                    List<PMJobEntry> qu_cfgs = builder.query();

                    for (PMJobEntry entry : qu_cfgs) {
                        // A job entry without a config is skipped, so the list holds no null from
                        // that source.
                        if (entry.configEntry != null)
                            cfgs.add(entry.configEntry);
                    }

                    // add the generic jobs which are not yet in the list
                    for (PMJobConfig cfg : generic) {
                        // contains uses PMJobConfig's equals, so whether a config is treated as a
                        // duplicate depends on how that class compares instances.
                        if (!cfgs.contains(cfg) && (cfg != null)) {
                            cfgs.add(cfg);
                        }
                    }

                    for (PMJobConfig c : all) {
                        if (!cfgs.contains(c)){
                            cfgs.add(c);
                        }
                    }

                    return cfgs;
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            protected void onPostExecute(List<PMJobConfig> pmJobConfigs) {
                super.onPostExecute(pmJobConfigs);
                listener.onJobsReady(pmJobConfigs);
            }
        }.execute(listener);
    }

    /**
     * Returns every time entry of the current user, newest start first. Any exception gives an
     * empty list, never null.
     */
    public List<PMTimeEntry> getLastTimes(int max){
        List<PMTimeEntry> list;
        try{
            final Dao<PMTimeEntry,Integer> timeDAO = PMApp.from(mContext).getDatabase().getDao(PMTimeEntry.class);
            QueryBuilder<PMTimeEntry,Integer> builder = timeDAO.queryBuilder();
            String user = getUserID();
            builder.where().eq("userID",user);
            builder.orderBy("startDate",false);
            list = builder.query();
        }catch(Exception e){
            list = new ArrayList<PMTimeEntry>();
        }

        return list;
    }

    /**
     * Returns every job entry of the current user, newest start first. Any exception gives an
     * empty list.
     */
    public List<PMJobEntry> getLastJobs(int max){
        List<PMJobEntry> list;
        try{
            final Dao<PMJobEntry,Integer> jobDAO = PMApp.from(mContext).getDatabase().getDao(PMJobEntry.class);
            QueryBuilder<PMJobEntry,Integer> builder = jobDAO.queryBuilder();
            builder.where().eq("userID",getUserID());
            builder.orderBy("startDate",false);
            list = builder.query();
        }catch(Exception e){
            list = new ArrayList<PMJobEntry>();
        }
        return list;
    }

    /**
     * Each call fetches the DAO anew from the application database and returns a fresh builder, so
     * no builder state carries over between queries.
     */
    private QueryBuilder<PMTimeConfig,String> getTimeConfigQueryBuilder() throws SQLException{
        Dao<PMTimeConfig,String> timeConfigDAO = PMApp.from(mContext).getDatabase().getDao(PMTimeConfig.class);
        return timeConfigDAO.queryBuilder();
    }

    private QueryBuilder<PMJobConfig,String> getJobConfigQueryBuilder() throws SQLException{
        Dao<PMJobConfig,String> jobConfigDAO = PMApp.from(mContext).getDatabase().getDao(PMJobConfig.class);
        return jobConfigDAO.queryBuilder();
    }

    /**
     * The user ID comes from the "ID" preference and defaults to "1". Every entry query and new
     * entry in this class is scoped by this value.
     */
    public String getUserID(){
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("ID","1");
    }

}
