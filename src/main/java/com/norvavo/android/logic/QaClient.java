package com.norvavo.android.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.common.ConditionFilters;
import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.ClientConfig;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.dialog.TestCycleDialog;
import com.norvavo.android.instrumentations.ScreenshotHelper;
import com.norvavo.android.messages.ConditionMessage;
import com.norvavo.android.messages.IssueMessage;
import com.norvavo.android.messages.LogMessage;
import com.norvavo.android.session.AbstractSession;
import com.norvavo.android.session.QaLoginHandler;
import com.norvavo.android.session.QaSession;
import com.norvavo.android.session.QaStorage;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.ui.util.Notifier;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.DeviceShakenListener;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.ShakeDetector;
import com.norvavo.android.variant.Version;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Client representing an application in QA Mode.
 */
public class QaClient extends AbstractClient {

    private final static String TAG = "ApplauseClient";
    private static final String TEST_CYCLE = "testCycle";
    public boolean dialogVisible;
    private Bundle bundle;
    ScreenShotCallback screenshotFeedbackCallback = new FeedbackScreenShotCallback(this);
    ScreenShotCallback screenshotProblemCallback = new ProblemScreenShotCallback(this);
    /**
     * Internal Device Shaken listener class for responding to shake events
     */
    private ShakeDetector.OnDeviceShakenListener deviceShakenListener = new DeviceShakenListener(this);
    private ArrayList<String> screenshotPathList = new ArrayList<String>();
    private ArrayList<String> overlayPathList = new ArrayList<String>();
    private Notifier notifier;
    private boolean shouldLogin = true;
    private AtomicReference<IdentifyResponse> identifyResponse = new AtomicReference<IdentifyResponse>();
    private String description = "";
    /**
     * Reference to class responsible for logging in user. Returned to public API user via getLoginHandler
     */
    QaLoginHandler loginHandler = new QaLoginHandler(this);
    /**
     * Handler, which sends identify request to the server, parses response etc.
     */
    QaIdentifyHandler identifyHandler = new QaIdentifyHandler();
    private IdentifyFinishedListener identifyFinishedListener;
    private ShakeDetector shakeDetector;
    private QaSession activeSession;
    private ScreenshotHelper screenshotHelper;
    private final Handler uiHandler;

    public QaClient(Context ctx, Configuration configuration) {
        super(ctx, configuration);

        // The listener is registered before any identify call can start, so a response is never
        // dispatched with no one to receive it.
        identifyFinishedListener = new IdentifyFinishedListener(this, configuration);
        identifyHandler.addOnIdentifyFinishedListener(identifyFinishedListener);

        shakeDetector = new ShakeDetector(ctx);

        // A QA client always starts with one session that is both in the session list and active,
        // so activeSession is non-null until finish().
        QaSession session = new QaSession(this);
        sessions.add(session);
        activeSession = session;

        // The shake detector is created in every mode but only enabled and subscribed in QA mode;
        // screenshotHelper stays null outside QA mode, so reportProblem, sendFeedback and
        // reportCrash need QA mode.
        if (configuration.mode == Applause.Mode.QA) {
            if (configuration.reportOnShakeEnabled) {
                shakeDetector.setEnabled(true);
                shakeDetector.addOnDeviceShakenListener(deviceShakenListener);
            }
            screenshotHelper = new ScreenshotHelper(this);
        }
        // Bound to the main looper so dialogs posted from login callbacks run on the UI thread
        // whatever thread finalizeLogin is called on.
        uiHandler = new Handler(Looper.getMainLooper());
    }

    public AtomicReference<IdentifyResponse> getIdentifyResponse() {
        return identifyResponse;
    }

    @Override
    public ShakeDetector getShakeDetector() {
        return shakeDetector;
    }

    @Override
    public void setReportOnShakeEnabled(boolean enabled) {
        shakeDetector.setEnabled(enabled);
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public QaLoginHandler getLoginHandler() {
        return loginHandler;
    }

    @Override
    public QaSession getActiveSession() {
        return activeSession;
    }

    /**
     * Saves provided invariant application info  (API key, version etc.) in persistent state.
     *
     * @param apiKey     API key
     * @param appVersion Application version supplied by developer
     */
    @Override
    void saveAppInfo(String apiKey, Version appVersion) {
        super.saveAppInfo(apiKey, appVersion);
        // The notifier is created once, on the first saved app info; later calls reuse it, and
        // methods that use notifier need saveAppInfo to have run first.
        if (notifier == null) {
            notifier = new Notifier(this, context, appInfo);
        }
    }

    @Override
    public void scheduleLogin(String apiKey, Version appVersion, long delay) {
        // Checked before saving anything, so an empty key or a missing version leaves the stored
        // app info and the identify state unchanged.
        if (apiKey == null || apiKey.length() == 0)
            throw new IllegalArgumentException("API key must not be empty");
        if (appVersion == null) throw new IllegalArgumentException("App version must be supplied");

        saveAppInfo(apiKey, appVersion);
        // Identify runs on its own thread; this returns at once and the toast shows before any
        // response arrives.
        identifyHandler.identify(apiKey);

        Toast.makeText(context, R.string.applause_toast_first_run, Toast.LENGTH_LONG).show();
    }

    /**
     * Cancels a previous scheduleLogin call.
     */
    public void cancelLogin() {
        shouldLogin = false;
    }

    /**
     * Blocks the calling thread until the identify response arrives, so it must not be called on
     * the main thread while the response is still pending, because the listener is dispatched
     * there.
     */
    public IdentifyResponse retrieveIdentifyResponse() {
        IdentifyResponse resp = identifyResponse.get();
        if (resp == null) {
            LibLog.d(TAG, "Waiting for identify response to arrive...");
            identifyFinishedListener.waitOnLatch();
            LibLog.d(TAG, "Identify response arrived");
            // Read again after the latch because the listener stores the response before releasing
            // it.
            resp = identifyResponse.get();
        }
        return resp;
    }

    /**
     * Uses the given application key and version to start a new login.
     */
    void login(String apiKey, Version version) {
        // A login cancelled by cancelLogin does not start.
        if (!shouldLogin) return;
        // Keep the key and version in storage
        saveAppInfo(apiKey, version);
        notifier.addStatusBarNotification();
        notifier.setText(getContext().getString(R.string.applause_notification_text_login));

        login(Common.getCurrentTimestamp(), apiKey, version);
    }

    /**
     * Initiates the login process for current application.
     *
     * @param timestamp  time at which login was scheduled
     * @param apiKey     API key
     * @param appVersion Application version supplied by developer
     */
    private void login(double timestamp, String apiKey, Version appVersion) {
        // Verify application parameters
        if (apiKey == null || apiKey.length() == 0)
            throw new IllegalArgumentException("API key must not be empty");
        if (appVersion == null) throw new IllegalArgumentException("App version must be supplied");

        // Keep them in storage
        saveAppInfo(apiKey, appVersion);

        notifier.setText(getContext().getString(R.string.applause_notification_text_login));
        notifier.setAction(notifier.getNullAction());

        // Check if a default user is configured
        if (configuration.defaultUser != null) {
            // It is, so we don't have to bother the user
            loginHandler.login(activeSession, configuration.defaultUser, "", apiKey, appVersion);
        } else {
            // Try to load the email and password from shared prefs
            String cachedEmail = uncacheValue("email", "anonymous@mail.example");
            String cachedPassword = uncacheValue("password", "");

            loginHandler.login(activeSession, cachedEmail, cachedPassword, apiKey, appVersion);
        }
    }

    /**
     * Finishes login process.
     */
    @Override
    public void finalizeLogin() {
        // Does nothing unless the session can log, so uploads, cleanup and condition hooks all
        // wait for a working login.
        if (activeSession != null && activeSession.canLog()) {
            if (ClientConfig.get().getWithUtest()) {
                // Now that login is finished, show the test cycle dialog if there is more than one cycle to choose from
                final TestCycle[] testCycles = activeSession.getCycles();
                // A null cycle array still finishes login successfully; only an empty array with
                // two or more options would reach the dialog, and an empty one goes there too.
                if (testCycles == null) {
                    LibLog.w(TAG, "No test cycles were found for this application.");
                    Applause.dispatchLoginFinish(true);
                } else if (testCycles.length == 1) {
                    // One cycle is stored and written to session info without asking the user.
                    QaStorage storage = (QaStorage) Applause.getClient().getActiveSession().getStorage();
                    storage.setTestCycle(testCycles[0]);
                    storage.updateSessionInfo(storage.getSessionInfo());
                    LibLog.w(TAG, "Test cycle was selected automatically.");
                    Applause.dispatchLoginFinish(true);
                } else {
                    // With several cycles, login finish is not dispatched here; it is left to the
                    // dialog.
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            TestCycleDialog dialog = new TestCycleDialog(getContext().getApplicationContext(), appInfo.getVersion(), testCycles);
                            dialog.show();
                        }
                    });
                }
            } else {
                Applause.dispatchLoginFinish(true);
            }


            // Upload any stored sessions
            if (!activeSession.isOffline()) {
                uploadStoredSessions();
            }

            // Clean already sent sessions
            cleanCompletedSessions();

            // Condition filters are hooked only when both a watcher and a session configuration
            // with filters exist.
            if (conditionWatcher != null && activeSession.getConfiguration() != null
                    && activeSession.getConfiguration().getConditionFilter() != null) {
                for (ConditionFilters.Filter filter : activeSession.getConfiguration().getConditionFilter())
                    conditionWatcher.hook(filter);
            }
        }
    }

    /**
     * Uploads sessions stored by QaStorage which aren't connected to the current active session.
     */
    public synchronized void uploadStoredSessions() {
        Map<String, AbstractSession> knownSessions = new HashMap<String, AbstractSession>();
        // Iterates a copy because new sessions are added to the live list in the loop below.
        ArrayList<AbstractSession> sessionsCopy = new ArrayList<AbstractSession>(sessions);
        for (AbstractSession session : sessionsCopy)
            knownSessions.put(session.getSessionKey(), session);

        // Unknown sessions => create session dispatchers for them, they will take care of automatic
        // retrying
        for (String key : QaStorage.listCurrentSessions(this)) {
            // Skip active session
            if (activeSession != null && key.equals(activeSession.getSessionKey()))
                continue;

            File sessionDir = new File(key);
            File sessionTestCycleFile = new File(sessionDir, TEST_CYCLE);
            // Read testCycle from file
            TestCycle testCycle = null;
            try (DataInputStream stream = new DataInputStream(new BufferedInputStream(
                        new FileInputStream(sessionTestCycleFile)))) {

                // File layout is an int followed by a modified UTF-8 string, as written by
                // DataOutputStream; the stream is closed also when a read fails.
                testCycle = new TestCycle(stream.readInt(), stream.readUTF());
            } catch (FileNotFoundException e) {
                LibLog.i(TAG, "testcycle file not found");
            } catch (IOException e) {
                LibLog.i(TAG, "failed to read testcycle file");
            }

            // Keys already tracked are skipped, so repeated calls, such as on every network
            // connection, add no duplicate dispatchers.
            if (!knownSessions.containsKey(key)) {
                // Create dispatcher, let it do its job
                sessions.add(new QaSession(this, key, testCycle));

                LibLog.d(TAG, "Starting upload of offline session " + key);
            }
        }
    }

    /**
     * Uploads crashed sessions which are not currently managed by any session dispatcher.
     */
    @SuppressWarnings("unused")
    private synchronized void uploadCrashedSessions() {
        Map<String, AbstractSession> knownSessions = new HashMap<String, AbstractSession>();
        for (AbstractSession session : sessions) {
            knownSessions.put(session.getSessionKey(), session);
        }

        for (String key : QaStorage.listCrashedSessions(this)) {
            // Skip active session
            if (activeSession != null && key.equals(activeSession.getSessionKey()))
                continue;

            // Read testCycle from file
            File sessionDir = new File(key);
            File sessionTestCycleFile = new File(sessionDir, TEST_CYCLE);
            TestCycle testCycle = null;

            try (DataInputStream stream = new DataInputStream(new BufferedInputStream(
                        new FileInputStream(sessionTestCycleFile)))) {

                testCycle = new TestCycle(stream.readInt(), stream.readUTF());
            } catch (FileNotFoundException e) {
                LibLog.i(TAG, "testcycle file not found");
            } catch (IOException e) {
                LibLog.i(TAG, "failed to open testcycle file");
            }

            // Unknown sessions => create session dispatchers for them, they will take care of retrying
            if (!knownSessions.containsKey(key)) {
                QaSession s = new QaSession(this, key, testCycle);
                sessions.add(s);
                LibLog.d(TAG, "Starting upload of crashed session " + key);
            }
        }
    }

    /**
     * Blocks until every crashed session's upload thread ends; interrupts are swallowed and the
     * join retried, so this can wait indefinitely.
     */
    public void waitForCrashedSessions() {
        for (AbstractSession session : sessions) {
            if (session.getStorage().hasCrashed()) {
                // Keep waiting for the upload thread to finish, even if interrupted
                while (true) {
                    try {
                        LibLog.v(TAG, "Waiting for crashed session " + session.getSessionKey() + " to upload...");
                        session.getUploadThread().join();
                        LibLog.d(TAG, "Crashed session " + session.getSessionKey() + " uploaded successfully");
                        break;
                    } catch (InterruptedException e) {
                        // continue
                    }
                }
            }
        }
    }

    /**
     * Finishes internal workings of the client (should be called before exiting the application).
     */
    @Override
    public synchronized void finish() {
        LibLog.v(TAG, "Finishing work for Applause client");

        // Requires the notifier to exist, so finish must follow saveAppInfo.
        if (notifier.isUsed())
            notifier.removeStatusBarNotification();

        if (activeSession != null
                && activeSession.getConfiguration() != null
                && conditionWatcher != null)
            conditionWatcher.unhookAll();

        // Deactivate the active session and interrupt all session dispatchers
        sessions.remove(activeSession);
        activeSession = null;

        for (AbstractSession session : sessions)
            session.getUploadThread().interrupt();
        sessions.clear();

        LibLog.d(TAG, "Finished work for Applause client");
    }

    @Override
    public void cleanActivity() {
    }

    public void cleanCompletedSessions() {
        for (String key : QaStorage.listCompletedSessions(this)) {
            // Skip active session
            if (activeSession != null && key.equals(activeSession.getSessionKey()))
                continue;
            sessionCleaner.clean(key);
        }
    }

    /**
     * Reports condition change to the corresponding session
     *
     * @param data   dictionary with condition values to be reported
     * @param filter filter used to report condition change (null if not applicable)
     */
    @Override
    public void reportConditionChange(Tree data, ConditionFilters.Filter filter) {
        if (activeSession == null)
            return;

        if (!activeSession.isInitialized())
            return;

        // A null filter always reports; otherwise only filters listed in the session configuration
        // are recorded.
        if (filter == null || activeSession.getConfiguration().getConditionFilter().contains(filter)) {
            double timestamp = Common.getCurrentTimestamp();
            putCondition(timestamp, data);
        }
    }

    /**
     * Performs action upon network connection (e.g. changing offline mode etc.).
     */
    @Override
    public void onNetworkConnection() {
        LibLog.i(TAG, "Applause detected network connection.");

        if (activeSession != null && activeSession.isInitialized() && activeSession.isOffline()) {
            LibLog.d(TAG, "Active session switching to online mode");
            activeSession.switchToOnlineMode();

            // If going online shows logging is not allowed, the status bar notification is
            // dropped.
            if (!activeSession.canLog()) {
                LibLog.v(TAG, "Active session found out to be unable to log");
                notifier.removeStatusBarNotification();
            }
        }

        // Runs on every connection, even without an active session, to resume stored sessions.
        uploadStoredSessions();
    }

    /**
     * Report Problem called from user through external trigger (like button) in code
     */
    @Override
    public void reportProblem() {
        if (ClientConfig.get().isInAnonymousMode())
            Log.w("Applause", "reportProblem used in silent mode and was ignored");
        else
            screenshotHelper.takeScreenshot(screenshotProblemCallback);
    }

    @Override
    public boolean sendFeedback(String message) {
        if (ClientConfig.get().isInAnonymousMode()) {
            Log.w("Applause", "sendFeedback used in silent mode and was ignored");
            return false;
        } else {
            screenshotHelper.takeScreenshot(screenshotFeedbackCallback);
            return true;
        }
    }

    /**
     * Reports specified crash to the active session.
     *
     * @param ex      crash to be reported
     * @param message additional crash message
     */
    @Override
    public void reportCrash(Throwable ex, String message) {
        if (ex == null)
            throw new IllegalArgumentException("Exception object must not be null");

        // The notification is removed even when there is no active session to report to.
        notifier.removeStatusBarNotification();

        if (activeSession == null) {
            return;
        }

        if (activeSession.isInitialized()) {
            Log.i(TAG, "Reporting crash to Applause.");

            // Build the crash report; the session end is scheduled once the screenshot is taken
            final boolean isAssert = ex instanceof AssertionError;
            // An AssertionError is reported as ASSERT; any other throwable as CRASH.
            final String type = isAssert ? "ASSERT" : "CRASH";
            final IssueMessage crash = new IssueMessage(type);
            crash.setMessage(message);
            crash.setDebugInfo(DebugInfo.fromThrowable(ex));

            screenshotHelper.takeScreenshot(new ScreenShotCallback() {

                @Override
                public void screenShotTaken(String filePath) {
                    if (filePath != null) {
                        crash.addAttachment("screenshot", new File(filePath));
                    }
                    // The crash flag is set before the message is stored, so
                    // waitForCrashedSessions treats this session as crashed.
                    activeSession.getStorage().setCrashFlag(true);
                    activeSession.putMessage(crash);
                    activeSession.scheduleEnd();
                    // Offline sessions only schedule their end and are closed later.
                    if (!activeSession.isOffline()) {
                        activeSession.end();
                    }
                }
            });

        } else {
            // Session was not initialized, so just schedule its end and, if not offline, try closing it
            activeSession.scheduleEnd();
            if (!activeSession.isOffline()) {
                activeSession.end();
            }
        }
    }

    /**
     * Puts issue into active session.
     *
     * @param timestamp timestamp at which issue was reported
     * @param type      type of issue to add
     * @param message   message associated with the issue
     * @param debugInfo debug information to associate with the issue
     */
    @Override
    public void putIssue(double timestamp, String type, String message, DebugInfo debugInfo) {
        if (activeSession == null)
            throw new IllegalStateException("No active session.");

        final IssueMessage issueMessage = new IssueMessage(type);
        issueMessage.setTimestamp(timestamp);
        issueMessage.setMessage(message);
        issueMessage.setDebugInfo(debugInfo);

        activeSession.putMessage(issueMessage);

        // Only the exact type string CRASH ends the session; ASSERT issues do not.
        if (type.equals("CRASH")) {
            activeSession.scheduleEnd();
            notifier.removeStatusBarNotification();
        }
    }

    /**
     * Puts log into active session (attaches debug info if specified).
     *
     * @param timestamp timestamp at which log was marked
     * @param type      Applause message type associated with the log
     * @param level     log level
     * @param message   message associated with the log
     * @param tag       log tag associated with the log
     */
    @Override
    public void putLog(double timestamp, String type, String level, String message, String tag,
                       DebugInfo debugInfo) {
        if (activeSession == null)
            throw new IllegalStateException("No active session.");

        final LogMessage logMessage = new LogMessage(type);
        logMessage.setTimestamp(timestamp);
        logMessage.setLevel(level);
        logMessage.setMessage(message);
        logMessage.setTag(tag);
        // Include debug info if it is specified
        if (debugInfo != null) {
            DebugInfo di = debugInfo;
            // Logs below WARNING keep only file, line and function from the debug info; WARNING
            // and above keep the full object.
            if (!ConditionFilters.isLevelAtLeast(level, "WARNING")) {
                // Rebuild debug info from file, line and function only for less severe logs
                di = new DebugInfo(di.getFile(), di.getLine(), di.getFunction());
            }
            logMessage.setDebugInfo(di);
        }

        activeSession.putMessage(logMessage);
    }

    /**
     * Puts condition object with specified data into active session.
     *
     * @param timestamp timestamp at which condition was marked
     * @param data      condition data object
     */
    public void putCondition(double timestamp, Tree data) {
        if (activeSession == null)
            throw new IllegalStateException("No active session.");
        if (data == null)
            throw new IllegalArgumentException("Condition data cannot be null.");

        final ConditionMessage conditionMessage = new ConditionMessage(data);
        conditionMessage.setTimestamp(timestamp);

        activeSession.putMessage(conditionMessage);
    }

    /**
     * Caches provided key-value pair in persistent storage.
     */
    @Override
    public void cacheValue(String key, String value) {
        // commit writes synchronously, so the value is on disk when this returns.
        SharedPreferences.Editor spe = context.getSharedPreferences("applause", Context.MODE_PRIVATE).edit();
        spe.putString(key, value);
        spe.commit();
    }

    /**
     * Retrieves cached value (or default value passed by the user when no such value has been cached).
     */
    @Override
    public String uncacheValue(String key, String def) {
        SharedPreferences sp = context.getSharedPreferences("applause", Context.MODE_PRIVATE);
        return sp.getString(key, def);
    }

    /**
     * Deletes cached value for specified key.
     */
    @Override
    public void deleteCachedValue(String key) {
        SharedPreferences.Editor spe = context.getSharedPreferences("applause", Context.MODE_PRIVATE).edit();
        spe.remove(key);
        spe.commit();
    }

    /**
     * Returns version of the library.
     */
    @Override
    public Version getClientVersion() {
        return new Version(context);
    }

    /**
     * Clears the current lists in place, which also affects anyone holding the returned
     * references.
     */
    public void clearScreenshots() {
        getScreenshotPathList().clear();
        getOverlayPathList().clear();
    }

    public List<String> getOverlayPathList() {
        return overlayPathList;
    }

    public void setOverlayPathList(ArrayList<String> overlayPathList) {
        this.overlayPathList = overlayPathList;
    }

    public List<String> getScreenshotPathList() {
        return screenshotPathList;
    }

    public void setScreenshotPathList(ArrayList<String> screenshotPathList) {
        this.screenshotPathList = screenshotPathList;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    File getFilesDir() {
        return context.getFilesDir();
    }

}
