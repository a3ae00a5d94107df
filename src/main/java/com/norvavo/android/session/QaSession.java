/*
 * Runs a QA-mode upload session: both constructors start a daemon worker thread that drains the
 * inherited packet queue and hands each packet to a QaPacketSender with the session's email and
 * password. Login builds a JSON request with the initial condition spliced in as raw JSON, sends
 * it to the device/login endpoint, and maps the response status or bootstrap permissions to a
 * LoginResult. Along the way it updates the bootstrap, configuration, session key and offline flag
 * that the worker also uses. Switching to online mode re-authenticates sessions with a local key,
 * retries anonymously on bad credentials, then queues stored packets. end asks the worker to stop
 * and joins it, interrupting it each second it stays alive.
 */
package com.norvavo.android.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.norvavo.android.common.Bootstrap;
import com.norvavo.android.common.ConditionFilters;
import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.conditions.QaCondition;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.messages.IssueMessage;
import com.norvavo.android.session.packet.Packet;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.Network;
import com.norvavo.android.variant.Version;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents QA session - session used in QA mode. Inherits from
 * AbstractSession and uses QaStorage objects to store packets
 * for future sending. Can be discarded.
 * 
 */
public final class QaSession extends AbstractSession implements Runnable {
    /** Class identifier for logging purposes. */
    public static final String TAG = QaSession.class.getSimpleName();

    /**
     * Allocated and filled only from the "ut_test_cycles" array of a successful login response; it
     * stays null until one arrives, and getCycles returns it as is.
     */
    private TestCycle[] cycles;

    /** Credentials used for login and packet upload. */
    public String email;
    /**
     * Set by the five-argument login and read by the worker thread for every packet send; a null
     * password is sent as an empty string in the login request.
     */
    public String password;

    /**
     * Creates new anonymous session for given client, restoring the stored test cycle if present.
     * 
     * @param client
     *            Client instance
     */
    public QaSession(QaClient client)
    {
        super(client);
        // The cycle is restored only when an id was saved; a missing name becomes an empty string.
        SharedPreferences prefs = client.getContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        TestCycle testCycle = null;
        if (prefs.contains("testCycleId"))
        {
            testCycle = new TestCycle(prefs.getInt("testCycleId", 0), prefs.getString("testCycleName", ""));
        }
        // The anonymous constructor has an empty password and the key chosen by the superclass.
        // Unlike the keyed constructor, it neither loads a bootstrap nor attempts to go online.
        SessionInfo info = new SessionInfo(Common.getCurrentTimestamp(), "anonymous@vendor.example", "", null, null, (String)null, sessionKey, null, testCycle);
        storage = new QaStorage(client, info);
        initializeWorkingThread();
    }

    /**
     * Creates session with given session key and test cycle for given client.
     * @param client Client instance
     * @param sessionKey String containing unique session key
     * @param testCycle testCycle
     */
    public QaSession(QaClient client, String sessionKey, TestCycle testCycle) {
        super(client, sessionKey);
        this.storage = new QaStorage(client, sessionKey, testCycle);
        // Loads the stored bootstrap before the online attempt below, so the session has one even
        // if no login response replaces it.
        this.bootstrap = storage.getBootstrap();

        initializeWorkingThread();
        // The worker is started first, so it is already polling the packet queue when this attempt
        // runs.
        tryToStartInOnlineMode();
    }

    @Override
    protected void init(final AbstractClient client) {
        super.init(client);
    }

    /**
     * A daemon thread does not keep the process alive. Its name comes from updateThreadName, which
     * runs again after a login changes the session key.
     */
    private void initializeWorkingThread() {
        thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY);
        updateThreadName();
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    Packet getPacket() {
        // Packets are served from QaStorage rather than built in memory.
        return storage.nextPacket();
    }

    /** Set value of rating in message Tree, if rating is greater than 0 */
    @Override
    void addRatingToTree(Tree msg, IssueMessage issue) {
        // A rating of zero or less is left out, so "data/rating" appears only for positive
        // ratings.
        if (issue.getRating() > 0) {
            msg.setValue("data/rating", issue.getRating());
        }
    }

    /** {@inheritDoc} */
    @Override
    public LoginResult login(final String email,
                             final String password,
                             final double timestamp,
                             final String appKey,
                             final Version appVersion) {
        // Stored in the public fields before delegating, because the three-argument login and the
        // worker's packet sends both read these same fields.
        this.email = email;
        this.password = password;
        return login(timestamp, appKey, appVersion);
    }

    /**
     * Logs into the server (if possible). Registers current session
     * for future sending.
     * @param timestamp Time stamp in which login request is sent
     * @param apiKey String containing API key
     * @param appVersion Application version code
     * @return LoginResult which represents result of performed login
     */
    public synchronized LoginResult login(final double timestamp,
                                          final String apiKey,
                                          final Version appVersion) {
        // The full device condition is captured once. It is both sent in the request and stored in
        // the SessionInfo below, so later re-logins in switchToOnlineMode resend the same
        // condition.
        Tree initialCondition = QaCondition.getFullCondition(client.getContext());
        JSONObject resp = performLoginRequest(timestamp, email, password, apiKey, appVersion, initialCondition);
        LoginResult loginRes = processLoginResponse(resp);
        LibLog.v(TAG, "Login result: " + loginRes.toString());
        // A restricted result deletes the stored packets and has the client's cleaner drop this
        // session key. None of the online or anonymous handling below runs for it.
        if (loginRes.isRestricted()) {
            discard();
            client.getSessionCleaner().clean(sessionKey);
        } else {
            if (loginRes.isOK()) {
                LibLog.v(TAG, "QaSession key: " + getSessionKey());
                SessionInfo info;

                info = new SessionInfo(timestamp, email, password, apiKey,
                        appVersion, initialCondition, getSessionKey(), bootstrap, this.storage.getTestCycle());

                storage.updateSessionInfo(info);

                // The OFFLINE path never receives a configuration from the server, so default
                // filters are installed instead.
                if (isActive() && loginRes == LoginResult.OFFLINE) {
                    LibLog.d(TAG, "Offline session, using default logging configuration");
                    configuration = ConditionFilters.getDefault();
                }

                // Only a full-permission result goes online. CANT_LOG and CANT_RUN update the
                // stored info but stay where they are.
                if (loginRes == LoginResult.OK)
                    switchToOnlineMode();
            }
            if (isActive() && loginRes.isValidCredentials()) {
                // The anonymous flag compares the email field, which the five-argument login
                // sets from its argument.
                anonymous = email.equals("anonymous@vendor.example");
            }
        }
        // Only an active session with an OK result finalizes the login on the client.
        if  (isActive() && loginRes == LoginResult.OK) {
            client.finalizeLogin();
        }
        return loginRes;
    }

    /** Performs login request, using initial condition represented as a Tree. */
    private JSONObject performLoginRequest(final double timestamp,
                                           final String email,
                                           final String password,
                                           final String appKey,
                                           final Version appVersion,
                                           final Tree initialCondition) {
        // Minifies the tree and delegates to the String overload, the form that switchToOnlineMode
        // uses with the stored condition.
        return performLoginRequest(timestamp, email, password, appKey, appVersion, initialCondition.toMinifiedJSON());
    }

    /** Performs login request, using initial condition represented as a String; returns null on network failure. */
    private JSONObject performLoginRequest(final double timestamp,
                                           final String email,
                                           final String password,
                                           final String apiKey,
                                           final Version appVersion,
                                           final String initialCondition) {
        LibLog.v(TAG, "Logging to Vendor with email " + email);
        Log.e("initial condition", initialCondition);

        Tree req = new Tree();

        req.attachTree("library_version", client.getClientVersion().toTree());
        req.setValue("mode", "QA_MODE");
        req.setValue("application_key", apiKey);
        req.setValue("app_platform_id", client.getContext().getPackageName());
        req.attachTree("application_version", appVersion.toTree());
        // A placeholder string is stored first because Tree would quote and escape the condition.
        // The replace below swaps the quoted placeholder for the raw JSON, so
        // "initial_condition":"#INITIAL_CONDITION#" becomes "initial_condition":{...}.
        req.setValue("initial_condition", "#INITIAL_CONDITION#");
        req.setValue("timestamp", timestamp);

        String jsonReq = req.toMinifiedJSON().replace("\"#INITIAL_CONDITION#\"", initialCondition);

        try {
            return Network.sendRequest("device/login", jsonReq, email, password == null ? "" : password);
        } catch (IOException e) {
            Log.w(TAG, e.getMessage() != null ? e.getMessage() : "network:" + "send request failed");
            // A null return means the request failed. processLoginResponse treats that as OFFLINE
            // and switches to offline mode.
            return null;
        }
    }

    /**
     * Process Json object received from login request and returns appropriate LoginResult.
     * @param resp Json response received from server
     * @return LoginResult object
     */
    private LoginResult processLoginResponse(JSONObject resp) {
        LibLog.v(TAG, "Processing login response");
        LoginResult loginRes;
        if (resp == null) {
            LibLog.d(TAG, "No response from server found");
            switchToOfflineMode();
            loginRes = LoginResult.OFFLINE;
        } else {

            String status = getLoginResponseStatus(resp);

            // Both a missing "status" field and an explicit INTERNAL_ERROR reach this branch and
            // make the session offline.
            if (status.equals("INTERNAL_ERROR")) {
                // for offline login
                switchToOfflineMode();
                loginRes = LoginResult.OFFLINE;
            } else {
                // A status not listed in checkForErronousLoginResult yields null here and is
                // parsed as a successful response.
                loginRes = checkForErronousLoginResult(status);
                if (loginRes == null) {
                    loginRes = processSuccessfulLoginResponse(resp);
                }
            }
        }
        return loginRes;
    }

    private String getLoginResponseStatus(JSONObject resp) {
        String status;
        try { status = resp.getString("status"); }
            catch(JSONException e) {
                LibLog.v(TAG, "Server returned internal error.");
                status = "INTERNAL_ERROR";
            }
        return status;
    }

    /**
     * BAD_CREDENTIALS, BAD_APPLICATION, TOO_MANY_DEVICES and APPLICATION_INACTIVE keep their own
     * results. BAD_REQUEST, BAD_CONDITION, BAD_TIMESTAMP and BAD_ENVIRONMENT become OFFLINE, but
     * unlike INTERNAL_ERROR they do not call switchToOfflineMode. Any other status returns null.
     */
    private LoginResult checkForErronousLoginResult(String status) {
        LoginResult result = null;
            if (status.equals("BAD_REQUEST")) {
                LibLog.e(TAG, "Server returned BAD_REQUEST as login response status.");
                result = LoginResult.OFFLINE;
            } else if (status.equals("BAD_CREDENTIALS")) {
                result = LoginResult.BAD_CREDENTIALS;
            } else if (status.equals("BAD_APPLICATION")) {
                LibLog.e(TAG, "BAD_APPLICATION status received - invalid application.");
                result = LoginResult.BAD_APPLICATION;
            } else if (status.equals("TOO_MANY_DEVICES")) {
                LibLog.e(TAG, "TOO_MANY_DEVICES status received - could not register new device with the application");
                result = LoginResult.TOO_MANY_DEVICES;
            } else if (status.equals("APPLICATION_INACTIVE")) {
                LibLog.e(TAG, "APPLICATION_INACTIVE status received - application does not have billing plan set up");
                result = LoginResult.APPLICATION_INACTIVE;
            } else if (status.equals("BAD_CONDITION")) {
                LibLog.e(TAG, "Server returned BAD_CONDITION as login response status.");
                result = LoginResult.OFFLINE;
            } else if (status.equals("BAD_TIMESTAMP")) {
                LibLog.e(TAG, "Server returned BAD_TIMESTAMP as login response status.");
                result = LoginResult.OFFLINE;
            } else if (status.equals("BAD_ENVIRONMENT")) {
                LibLog.e(TAG, "Server returned BAD_ENVIRONMENT as login response status.");
                // BAD_ENVIRONMENT alone also shows a short toast to the user, using the client's
                // context.
                Toast.makeText(client.getContext(), "Your device has not been recognized. Consult https://sdk.vendor.example/ for more information.", Toast.LENGTH_SHORT).show();
                result = LoginResult.OFFLINE;
            }
        return result;
    }

    private LoginResult processSuccessfulLoginResponse(JSONObject resp) {
        LoginResult loginRes = null;
        try {
            ConditionFilters conf = null;
            // A missing "bootstrap" object throws before any session field is overwritten. The
            // catch below then makes the session offline.
            JSONObject jsonBootstrap = resp.getJSONObject("bootstrap");
            Bootstrap bs = Bootstrap.fromJSONObject(jsonBootstrap);
            // FULL permissions map to OK and DONT_LOG maps to CANT_LOG. Any other value maps to
            // CANT_RUN.
            loginRes = (bs.getPermissions() == Bootstrap.FULL) ? LoginResult.OK : (bs.getPermissions() == Bootstrap.DONT_LOG) ? LoginResult.CANT_LOG : LoginResult.CANT_RUN;
            JSONObject jsonConf = jsonBootstrap.optJSONObject("configuration");
            if (jsonConf != null) {
                conf = ConditionFilters.fromJSONObject(jsonConf);
            }
            // The current session key is kept when the response carries none.
            String key = resp.optString("session_key", sessionKey);

            try
            {
                // Test cycles are optional. If the array is missing, cycles keeps its previous
                // value, and any parse failure inside the loop is ignored.
                JSONArray testCycles = resp.getJSONArray("ut_test_cycles");

                this.cycles = new TestCycle[testCycles.length()];

                for (int i = 0; i < testCycles.length(); i++)
                {
                    this.cycles[i] = new TestCycle(testCycles.getJSONObject(i).getInt("id"), testCycles.getJSONObject(i).getString("name"));
                }

            }
            catch (Exception ex){}

            // override configuration and update session key
            bootstrap = bs;
            // Replaced even when the bootstrap has no "configuration" object, in which case it
            // becomes null.
            configuration = conf;
            sessionKey = key;

            // The offline flag is cleared under the session lock, the same lock held by
            // switchToOnlineMode and the three-argument login. The thread name is then refreshed
            // to reflect the new key.
            synchronized (this) {
                offlineMode = false;
            }
            updateThreadName();
        } catch (JSONException e) {
            LibLog.d(TAG, "Invalid server response during login.");
            switchToOfflineMode();
            loginRes = LoginResult.OFFLINE;
        }
        return loginRes;
    }

    /** Makes required operation so that the session can be used normally. */
    @Override
    public synchronized void switchToOnlineMode() {
        LibLog.v(TAG, "Switching to ONLINE mode");

        // A key issued by the server, one that is non-null without the local prefix, only needs
        // the offline flag cleared. A local or missing key must first be registered by logging in
        // with the credentials kept in storage.
        if (sessionKey != null && !sessionKey.startsWith(SESSION_LOCAL_PREFIX)) {
            offlineMode = false;
        } else {
            if (null != storage) {

                JSONObject resp = performLoginRequest(
                        storage.getTimestamp(),
                        storage.getEmail(),
                        storage.getPassword(),
                        storage.getAppKey(),
                        storage.getAppVersion(),
                        storage.getInitialCondition()
                );

                LoginResult loginRes = processLoginResponse(resp);

                // The anonymous retry happens only when the stored credentials were rejected. Any
                // other failure leaves the session offline or unable to log.
                if (isOffline() || !canLog()) {
                    if (loginRes == LoginResult.BAD_CREDENTIALS) {
                        LibLog.v(TAG, "Could not log in with stored credentials; uploading as anonymous");
                        resp = performLoginRequest(
                                storage.getTimestamp(),
                                "anonymous@vendor.example",
                                "",
                                storage.getAppKey(),
                                storage.getAppVersion(),
                                storage.getInitialCondition()
                        );

                        loginRes = processLoginResponse(resp);

                        if (!isOffline() && canLog()) {
                            // processSuccessfulLoginResponse has already replaced sessionKey, so
                            // storage is re-keyed to the server-issued key.
                            storage.changeSessionKey(sessionKey);
                        }
                    }
                } else {
                    storage.changeSessionKey(sessionKey);
                }
            }
        }
        // Stored packets are queued for the worker only when the session ended up online and
        // allowed to log.
        if (!isOffline() && canLog()) {
            for (Packet p : storage.getPackets()) {
                packets.add(p);
            }
        }
    }


    /** This block makes no operations. */
    @Override
    public void upload() throws InterruptedException {}

    @Override
    public void discard() {
        LibLog.d(TAG, "Discarding session " + getSessionKey());
        List<Packet> packetFiles = storage.getPackets();
        for (Packet p : packetFiles) {
            if (!p.delete()) {
                LibLog.w(TAG, "Failed to delete packet " + p.name());
            }
        }
    }

    @Override
    public void run() {
        // An interrupt, such as the one end forces, ends the worker quietly after logging.
        try {
            executeUploadLoop();
        } catch (InterruptedException e) {
            LibLog.w(TAG, "Worker thread for session " + getSessionKey() + " interrupted");
        }
    }

    /** Performs upload loop. */
    private void executeUploadLoop() throws InterruptedException {
        // Each pass drains the queue until a poll times out, a send fails or ending is set. A
        // session that is no longer active removes itself from the client and is cleaned only if
        // it was initialized. Otherwise passes repeat until ending, then the client is finished.
        do {
            sendQueuedPackets();
            if (!isActive()) {
                LibLog.v(TAG, "Removing finished non-active session " + getSessionKey());
                client.getSessions().remove(this);
                if (isInitialized()) {
                    client.getSessionCleaner().clean(getSessionKey());
                }
                return;
            }
        } while (!ending);

        LibLog.v(TAG, "Active session ending on request");
        client.finish();
    }

    /** Sends all queued packets. */
    private void sendQueuedPackets() throws InterruptedException {
        while (!ending) {
            // Waits up to PACKET_POLL_TIMEOUT seconds. A null result means the queue stayed empty,
            // which returns control to the outer loop so it can check isActive.
            Packet packet = packets.poll(PACKET_POLL_TIMEOUT, TimeUnit.SECONDS);
            if (packet == null) {
                break;
            }
            LibLog.v(TAG, "Preparing to send " + packet.name());
            QaPacketSender packetSender = new QaPacketSender(this);
            // A failed send ends this pass without taking further packets. The outer loop decides
            // whether to try again.
            if (!packetSender.sendPacket(packet, email, password))
                break;

            LibLog.d(TAG, "Sent packet " + packet.name());
        }
        LibLog.d(TAG, "Upload thread loop ended for session " + getSessionKey());
    }

    @Override
    public void end() {
        // scheduleEnd runs before the join. The join waits in one-second steps and interrupts the
        // worker after each step in which it is still alive. Interrupts of the calling thread are
        // swallowed, so end returns only once the worker has died.
        scheduleEnd();
        LibLog.v(TAG, "Joining upload thread for session " + sessionKey);
        while (true) {
            try {
                thread.join(1000);
                if (thread.isAlive()) {
                    LibLog.v(TAG, "Forcing interrupt on upload thread for session " + sessionKey);
                    thread.interrupt();
                    continue;
                } else break;
            } catch (InterruptedException e) {
                // Ignore and retry the join
            }
        }
        LibLog.d(TAG, "Upload thread for session " + sessionKey + " joined");
    }

    @Override
    public TestCycle[] getCycles() {
        // The internal array is returned directly; it is null until a login response supplies
        // cycles.
        return this.cycles;
    }
}
