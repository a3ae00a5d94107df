/*
 * Keeps one active session, logs in once the app info is saved or an identify result arrives, and
 * turns issues, logs, conditions, crashes and feedback into messages on the active session. The
 * constructor registers the identify listener, creates the login handler, and makes a new Session
 * both the active session and an entry of the inherited session list. After a successful login,
 * finalizeLogin hooks the configured condition filters, registers stored sessions for upload when
 * online, and cleans completed ones; the upload scan runs again when the network returns. After
 * finish, no active session is left and the put methods throw.
 */
package com.norvavo.android.logic;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.norvavo.android.Applause;
import com.norvavo.android.common.ConditionFilters;
import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.messages.ConditionMessage;
import com.norvavo.android.messages.IssueMessage;
import com.norvavo.android.messages.LogMessage;
import com.norvavo.android.session.AbstractSession;
import com.norvavo.android.session.LoginHandler;
import com.norvavo.android.session.Session;
import com.norvavo.android.session.Storage;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.ShakeDetector;
import com.norvavo.android.util.Strings;
import com.norvavo.android.variant.Version;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class MarketClient extends AbstractClient {

    private static final String TAG = "ApplauseClient";

    /**
     * Cleared by cancelLogin and never set back, so after a cancel no later login call on this
     * instance reaches the login handler.
     */
    private boolean shouldLogin = true;
    /**
     * Latest identify response: null until the first one arrives, and each later one replaces it.
     */
    private AtomicReference<IdentifyResponse> identifyResponse = new AtomicReference<IdentifyResponse>();

    /**
     * With a count of one, only the first identify result opens the latch; after that,
     * retrieveIdentifyResponse no longer blocks.
     */
    private CountDownLatch identifyRequestLatch = new CountDownLatch(1);
    /**
     * The response is stored before the latch opens, so a thread released in
     * retrieveIdentifyResponse sees it set; the login then uses the app info saved last.
     */
    private IdentifyHandler.OnIdentifyFinishedListener identifyFinishedListener = new IdentifyHandler.OnIdentifyFinishedListener() {
        @Override
        public void onIdentifyFinished(IdentifyResponse response) {
            identifyResponse.set(response);
            identifyRequestLatch.countDown();
            login(appInfo.getApiKey(), appInfo.getVersion());
        }
    };
    IdentifyHandler identifyHandler = new IdentifyHandler();
    LoginHandler loginHandler;
    

    public LoginHandler getLoginHandler() {
        return loginHandler;
    }


    /**
     * The new Session is both the active session and a member of the list, so later scans of
     * stored, crashed and completed sessions skip its key.
     */
    public MarketClient(Context context, Configuration configuration) {
        super(context, configuration);
        identifyHandler.addOnIdentifyFinishedListener(identifyFinishedListener);
        loginHandler = new LoginHandler();
        AbstractSession session = new Session(this);
        sessions.add(session);
        activeSession = session;
    }

    private AbstractSession activeSession;

    @Override
    public AbstractSession getActiveSession() {
        return activeSession;
    }

    /**
     * True only when no email has been cached: uncacheValue then returns the fallback, which
     * equals itself.
     */
    private boolean isFirstLogin() {
        return (uncacheValue("email", "0bscureStr!ngWh!ch_is_tot4llyUnli-kely-t0$be#entered_AsAnE^mail")
                .equals("0bscureStr!ngWh!ch_is_tot4llyUnli-kely-t0$be#entered_AsAnE^mail"));
    }

    /**
     * Saves the apiKey and version and logs in right away.
     *
     * @param apiKey used to identify application for the purposes of validation and downloading test profiles
     * @param version current version of the user's application
     * @param millis ignored; the login is performed immediately
     */
    @Override
    public void scheduleLogin(final String apiKey, final Version version, long millis) {
        if (apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("API key must not be empty");
        }
        if (version == null) {
            throw new IllegalArgumentException("App version must be supplied");
        }

        saveAppInfo(apiKey, version);

        String prefetchEmail = uncacheValue("email", "anonymous@apphance.com");
        Strings.getNameFromEmail(prefetchEmail);

        // The same argument checks run again inside login, which also saves the app info again
        // before it checks shouldLogin.
        login(Common.getCurrentTimestamp(), apiKey, version);
    }

    public void cancelLogin() {
        shouldLogin = false;
    }

    /**
     * Returns at once if a response is stored; otherwise it blocks the calling thread until the
     * first identify result opens the latch.
     */
    public IdentifyResponse retrieveIdentifyResponse() {
        IdentifyResponse resp = identifyResponse.get();
        if (resp == null) {
            LibLog.d(TAG, "Waiting for identify response to arrive...");
            Common.waitOnLatch(identifyRequestLatch);
            LibLog.d(TAG, "Identify response arrived");
            resp = identifyResponse.get();
        }
        return resp;
    }

    /**
     * Called by the identify listener: saves the app info and logs in, with the current time as
     * timestamp.
     */
    public void login(String apiKey, Version version) {
        saveAppInfo(apiKey, version);
        login(Common.getCurrentTimestamp(), apiKey, version);
    }

    /**
     * The argument checks come before the cancel check, so an empty key throws even after
     * cancelLogin.
     */
    void login(double timestamp, String apiKey, Version version) {
        if (apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("API key must not be empty");
        }
        if (version == null) {
            throw new IllegalArgumentException("App version must be supplied");
        }

        saveAppInfo(apiKey, version);
        // A login cancelled by cancelLogin, before it was scheduled or before an identify result
        // came, does not start.
        if (!shouldLogin) return;
        // Logs the active session in under a fixed anonymous identity with an empty second
        // credential.
        loginHandler.login(activeSession, "anonymous@apphance.com", "", apiKey, version);
    }
    
    @Override
    public void finalizeLogin() {
        // A session that cannot log gets no login-finished dispatch, no filter hooks and no upload
        // or cleanup.
        if (activeSession != null && activeSession.canLog()) {
            Applause.dispatchLoginFinish(true);
            // Each condition filter in the session configuration is hooked into the watcher; a
            // null watcher, configuration or filter list skips the hooking.
            if (conditionWatcher != null && activeSession.getConfiguration() != null && activeSession.getConfiguration().getConditionFilter() != null) {
                for (ConditionFilters.Filter filter : activeSession.getConfiguration().getConditionFilter()) {
                    conditionWatcher.hook(filter);
                }
            }
            // While offline, stored sessions wait for onNetworkConnection to scan them.
            if (!activeSession.isOffline()) {
                uploadStoredSessions();
            }
            cleanCompletedSessions();
        }
    }

    /**
     * Uploads currently stored sessions.
     * <p/>
     * The active session and sessions already known to this client are skipped.
     */
    public synchronized void uploadStoredSessions() {
        // Keys of sessions already in the list, so a stored session is registered at most once
        // across calls. Example: with A active, B in the list and storage listing A, B and C, only
        // C becomes a new Session.
        Map<String, AbstractSession> knownSessions = new HashMap<String, AbstractSession>();
        for (AbstractSession s : sessions) {
            knownSessions.put(s.getSessionKey(), s);
        }
        for (String key : Storage.listCurrentSessions(this)) {
            if ((activeSession == null || !key.equals(activeSession.getSessionKey())) && !knownSessions.containsKey(key)) {
                sessions.add(new Session(this, key));
                LibLog.d(TAG, "Starting upload of offline session " + key);
            }
        }
    }

    /**
     * Same scan as uploadStoredSessions, but over the crashed sessions in storage.
     */
    private synchronized void uploadCrashedSessions() {
        Map<String, AbstractSession> knownSessions = new HashMap<String, AbstractSession>();
        for (AbstractSession s : sessions) {
            knownSessions.put(s.getSessionKey(), s);
        }
        for (String key : Storage.listCrashedSessions(this)) {
            if ((activeSession == null || !key.equals(activeSession.getSessionKey())) && !knownSessions.containsKey(key)) {
                AbstractSession s = new Session(this, key);
                sessions.add(s);
                LibLog.d(TAG, "Starting upload of crashed session " + key);
            }
        }
    }

    @Override
    public synchronized void finish() {
        LibLog.v(TAG, "Finishing work for Applause client");


        // Filters are unhooked only when the active session has a configuration, mirroring the
        // condition under which finalizeLogin hooks them.
        if (activeSession != null) {
            if (activeSession.getConfiguration() != null && conditionWatcher != null) {
                conditionWatcher.unhookAll();
            }
        }

        // With the active session null, putIssue, putLog and putCondition throw
        // IllegalStateException.
        sessions.remove(activeSession);
        activeSession = null;
        sessions.clear();

        LibLog.d(TAG, "Finished work for Applause client");
    }

    /**
     * Every completed session in storage except the active one goes to the session cleaner; the
     * in-memory list is left unchanged.
     */
    void cleanCompletedSessions() {
        for (String key : Storage.listCompletedSessions(this)) {
            if (activeSession == null || !key.equals(activeSession.getSessionKey())) {
                sessionCleaner.clean(key);
            }
        }
    }


    @Override
    public void reportConditionChange(Tree data, ConditionFilters.Filter changedFilter) {

        // Changes that come before the session is initialized are dropped, not queued.
        if (activeSession == null || !activeSession.isInitialized()) return;

        // A null filter is always recorded; otherwise the change is recorded only when the filter
        // belongs to the session configuration.
        if (changedFilter == null || activeSession.getConfiguration().getConditionFilter().contains(changedFilter)) {
            double currentTimestamp = Common.getCurrentTimestamp();
            putCondition(currentTimestamp, data);
        }
    }

    @Override
    public void onNetworkConnection() {

        LibLog.i(TAG, "Applause detected network connection.");

        // Only an initialized offline session switches, but stored sessions are scanned in every
        // case.
        if (activeSession != null && activeSession.isInitialized() && activeSession.isOffline()) {
            LibLog.d(TAG, "Active session switching to online mode");
            activeSession.switchToOnlineMode();
            if (!activeSession.canLog()) {
                LibLog.v(TAG, "Active session found out to be unable to log");
            }
        }
        uploadStoredSessions();
    }
 
    @Override
    public void reportCrash(Throwable t, String description) {
        if (t == null) {
            throw new IllegalArgumentException("Exception object must not be null");
        }
        if (activeSession != null) {
            if (activeSession.isInitialized()) {
                Log.i(TAG, "Reporting crash to Applause.");
                // AssertionError is reported as ASSERT, and any other throwable as CRASH.
                String type = t instanceof AssertionError ? "ASSERT" : "CRASH";
                IssueMessage crash = new IssueMessage(type);

                crash.setMessage(description);
                crash.setDebugInfo(DebugInfo.fromThrowable(t));

                // The crash flag is stored before the message is queued and the end is scheduled;
                // an online session ends at once, while an offline one only has its end scheduled.
                activeSession.getStorage().setCrashFlag(true);
                activeSession.putMessage(crash);
                activeSession.scheduleEnd();
                if (!activeSession.isOffline()) {
                    activeSession.end();
                }
            }
            else {
                // An uninitialized session gets no crash message but is still ended.
                activeSession.scheduleEnd();
                if (!activeSession.isOffline()) {
                    activeSession.end();
                }
            }
        }
    }

    /**
     * Shake reporting is not supported: enabling it does nothing, and getShakeDetector returns
     * null.
     */
    @Override
    public void setReportOnShakeEnabled(boolean enable) {
    }

    @Override
    public ShakeDetector getShakeDetector() {
        return null;
    }


    @Override
    public void putIssue(double timestamp, String type, String message, DebugInfo debugInfo) {
        if (null == activeSession) {
            throw new IllegalStateException("No active session.");
        }
        IssueMessage msg = new IssueMessage(type);
        msg.setTimestamp(timestamp);
        msg.setMessage(message);
        msg.setDebugInfo(debugInfo);
        activeSession.putMessage(msg);
        // type must be non-null, since equals is called on it; a CRASH only schedules the end,
        // without the immediate end that reportCrash adds when online.
        if (type.equals("CRASH")) {
            activeSession.scheduleEnd();
        }
    }

    @Override
    public void putLog(double timestamp, String type, String level, String message, String tag, DebugInfo debugInfo) {
        if (null == activeSession) {
            throw new IllegalStateException("No active session.");
        }
        LogMessage msg = new LogMessage(type);
        msg.setTimestamp(timestamp);
        msg.setLevel(level);
        msg.setMessage(message);
        msg.setTag(tag);
        // With null debugInfo, the message carries no debug info.
        if (debugInfo != null) {
            DebugInfo di = debugInfo;
            // below WARNING only the location is kept
            if (!ConditionFilters.isLevelAtLeast(level, "WARNING")) {
                di = new DebugInfo(di.getFile(), di.getLine(), di.getFunction());
            }
            msg.setDebugInfo(di);
        }
        activeSession.putMessage(msg);
    }

    public void putCondition(double timestamp, Tree data) {
        if (null == activeSession) {
            throw new IllegalStateException("No active session.");
        }
        if (null == data) {
            throw new IllegalArgumentException("Condition data cannot be null.");
        }
        ConditionMessage msg = new ConditionMessage(data);
        msg.setTimestamp(timestamp);
        activeSession.putMessage(msg);
    }

    @Override
    public Version getClientVersion() {
        // A fixed version code of 1000 with a name built from two literals.
        String verName = "IBM MQA" + " " + "1.0";
        return new Version(1000, verName);
    }

    @Override
    public void reportProblem() {
        //nothing
    }
    
    @Override
    public void cleanActivity() {
        //nothing
    }

    @Override
    public boolean sendFeedback(final String message) {
        boolean result = false;

        // Accepted lengths are 2 to 1000 characters inclusive: one character gets the too-short
        // toast, and 1001 characters get the too-long one.
        if (message == null || message.length() < 2) {
            Toast.makeText(context, "your feedback is too short.", Toast.LENGTH_LONG).show();
        } else if (message.length() > 1000) {
            Toast.makeText(context, "your feedback is too long.", Toast.LENGTH_LONG).show();
        } else {
            // true means the text was accepted, not that it was sent; without an initialized
            // active session nothing is queued.
            result = true;
            if (activeSession != null && activeSession.isInitialized()) {
                // The session is taken now: finish or a crash may clear the field before the
                // thread runs.
                final AbstractSession session = activeSession;
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // Locking on the session serializes concurrent feedback threads for it; an
                        // interrupted upload is only printed, and the message stays queued.
                        synchronized (session) {
                            Log.i(TAG, "Reporting feedback to Applause.");
                            IssueMessage feedback = new IssueMessage("PROBLEM");
                            feedback.setMessage(message);
                            session.putMessage(feedback);
                            try {
                                session.upload();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                t.start();
            }
        }
        return result;
    }

    /**
     * The application context's private files directory.
     */
    @Override
    File getFilesDir() {
        return context.getFilesDir();
    }
}
