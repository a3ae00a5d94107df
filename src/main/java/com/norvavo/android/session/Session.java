/*
 * Runs the market-mode session: logging in to the server, tracking online or offline state, and
 * uploading queued packets. login builds a request from the device condition and credentials,
 * sends it, and maps the reply to a LoginResult. A successful reply installs the bootstrap, filter
 * configuration and server session key. switchToOnlineMode can repeat the login with credentials
 * held in Storage, falling back to an anonymous login, before queued packets are handed to a
 * background upload thread. That thread drains the shared packet queue until it stays empty or a
 * send fails, then removes or finishes the session.
 */
package com.norvavo.android.session;

import com.norvavo.android.common.Bootstrap;
import com.norvavo.android.common.ConditionFilters;
import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.conditions.Condition;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.logic.MarketClient;
import com.norvavo.android.messages.IssueMessage;
import com.norvavo.android.session.packet.Packet;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.Network;
import com.norvavo.android.util.Strings;
import com.norvavo.android.variant.Version;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class Session extends AbstractSession {

    public static final String TAG = Session.class.getSimpleName();

    /**
     * Starts a fresh anonymous session whose stored info has the current timestamp, the anonymous
     * email, an empty password and the session key the superclass set.
     */
    public Session(final MarketClient client) {
        super(client);

        SessionInfo si = new SessionInfo(
                Common.getCurrentTimestamp(), "anonymous@sdk.example", "", null, null, (String) null,
                sessionKey, null, null);
        storage = new Storage(client, si);
    }

    /**
     * Restores a session persisted under the given key, taking the bootstrap from its storage
     * rather than from a login.
     */
    public Session(final MarketClient client, String sessionKey) {
        super(client, sessionKey);
        storage = new Storage(client, sessionKey);
        bootstrap = storage.getBootstrap();
    }

    @Override
    protected void init(AbstractClient client) {
        super.init(client);
        thread = new Thread();
    }

    @Override
    Packet getPacket() {
        return null;
    }

    @Override
    void addRatingToTree(Tree msg, IssueMessage issue) {
    }

    @Override
    public synchronized LoginResult login(String email, String password, double timestamp, String appKey, Version appVersion) {

        // The full device condition is collected once and used twice: serialized into the request,
        // and kept in the stored SessionInfo for later re-logins.
        Tree initialCondition = Condition.getFullCondition(client.getContext());

        JSONObject serverResponse = performLoginRequest(timestamp, email, password, appKey, appVersion, initialCondition);
        LoginResult loginResult = processLoginResponse(serverResponse);

        LibLog.v(TAG, "Login result: " + loginResult.toString());

        // A restricted result deletes this session's packet files and has the cleaner remove
        // whatever is stored under its key, so nothing from it is uploaded later.
        if (loginResult.isRestricted()) {
            discard();
            client.getSessionCleaner().clean(sessionKey);
        } else {
            if (loginResult.isOK()) {
                LibLog.v(TAG, "Session key: " + getSessionKey());

                SessionInfo sessionInfo = new SessionInfo(
                        timestamp, email, password, appKey, appVersion, initialCondition,
                        getSessionKey(),
                        bootstrap,
                        null);
                storage.updateSessionInfo(sessionInfo);
                // Within a result that passes isOK, an OFFLINE outcome gets the default filters
                // (the server sent none), while only an exact OK tries to go online at once.
                if (isActive() && loginResult == LoginResult.OFFLINE) {
                    LibLog.d(TAG, "Offline session, using default logging configuration");
                    configuration = ConditionFilters.getDefault();
                }

                if (loginResult == LoginResult.OK) {
                    switchToOnlineMode();
                }
            }
            // Valid credentials are cached on the client even when the login itself ended offline,
            // and the anonymous flag follows whether the anonymous email was used.
            if (isActive() && loginResult.isValidCredentials()) {
                client.cacheValue("email", email);
                client.cacheValue("password", password);
                anonymous = email.equals("anonymous@sdk.example");
            }
        }
        if (isActive()) {
            client.finalizeLogin();
        }
        return loginResult;
    }

    private JSONObject performLoginRequest(
            double timestamp, String email, String password, String appKey, Version appVersion, Tree initialCondition) {
        LibLog.d(TAG, "timestamp: " + timestamp);
        // The condition tree is minified to raw JSON here so the overload below can splice it into
        // the request text.
        return performLoginRequest(timestamp, email, password, appKey, appVersion, initialCondition.toMinifiedJSON());
    }

    private JSONObject performLoginRequest(
            double timestamp, String email, String password, String apiKey, Version appVersion, String initialCondition) {

        LibLog.v(TAG, "Logging to Applause with email " + email);

        Tree req = new Tree();
        req.attachTree("library_version", client.getClientVersion().toTree());
        req.setValue("mode", "MARKET_MODE");
        req.setValue("email", email);
        // A null password leaves the field out; an empty string, as the anonymous retry sends, is
        // still hashed and sent.
        if (password != null) {
            req.setValue("password", Strings.md5Hex(password));
        }
        req.setValue("application_key", apiKey);
        req.setValue("app_platform_id", client.getContext().getPackageName());
        req.attachTree("application_version", appVersion.toTree());
        // placeholder is swapped for the raw condition JSON after serialization
        req.setValue("initial_condition", "#INITIAL_CONDITION#");
        req.setValue("timestamp", timestamp);
        // The placeholder serializes as a quoted string, so replacing it with its quotes turns
        // "initial_condition":"#INITIAL_CONDITION#" into "initial_condition":{...}, embedding the
        // condition as an object instead of an escaped string.
        String jsonReq = req.toMinifiedJSON().replace("\"#INITIAL_CONDITION#\"", initialCondition);

        JSONObject object = null;
        try {
            // A failed send leaves the result null, which processLoginResponse treats as having no
            // server, giving an OFFLINE result.
            object = Network.sendRequest("device/login", jsonReq);
        } catch (IOException e) {
        }
        return object;
    }

    private LoginResult processLoginResponse(JSONObject serverResponse) {
        LibLog.v(TAG, "Processing login response");
        LoginResult loginResult;
        // Only a missing reply, an unreadable status or a malformed bootstrap call
        // switchToOfflineMode; the error statuses mapped to OFFLINE below return that result
        // without switching modes.
        if (serverResponse == null) {
            LibLog.d(TAG, "No response from server found");
            switchToOfflineMode();
            loginResult = LoginResult.OFFLINE;

        } else {
            String loginStatus = getLoginResponseStatus(serverResponse);
            if (loginStatus.equals("INTERNAL_ERROR")) {
                switchToOfflineMode();
                loginResult = LoginResult.OFFLINE;

            } else {

                // A null here means the status matched none of the known error values, so any
                // other status goes on to bootstrap parsing.
                loginResult = checkForErronousLoginResult(loginStatus);
                if (loginResult == null) {
                    loginResult = processSuccessfulLoginResponse(serverResponse);
                }
            }
        }
        return loginResult;
    }

    private String getLoginResponseStatus(JSONObject serverResponse) {
        String loginStatus;
        try {
            loginStatus = serverResponse.getString("status");
        } catch (JSONException e) {
            LibLog.v(TAG, "Server returned internal error.");
            // A reply without a string status is treated exactly like a server-side internal
            // error.
            loginStatus = "INTERNAL_ERROR";
        }
        return loginStatus;
    }

    private LoginResult checkForErronousLoginResult(String loginStatus) {
        LoginResult loginResult = null;
        if (loginStatus.equals("BAD_REQUEST")) {
            LibLog.e(TAG, "Server returned BAD_REQUEST as login response status.");
            loginResult = LoginResult.OFFLINE;

        } else if (loginStatus.equals("BAD_CREDENTIALS")) {
            loginResult = LoginResult.BAD_CREDENTIALS;

        } else if (loginStatus.equals("BAD_APPLICATION")) {
            LibLog.e(TAG, "BAD_APPLICATION status received - invalid application.");
            loginResult = LoginResult.BAD_APPLICATION;

        } else if (loginStatus.equals("TOO_MANY_DEVICES")) {
            LibLog.e(TAG, "TOO_MANY_DEVICES status received - could not register new device with the application");
            loginResult = LoginResult.TOO_MANY_DEVICES;

        } else if (loginStatus.equals("APPLICATION_INACTIVE")) {
            LibLog.e(TAG, "APPLICATION_INACTIVE status received - application does not have billing plan set up");
            loginResult = LoginResult.APPLICATION_INACTIVE;

        } else if (loginStatus.equals("BAD_CONDITION")) {
            LibLog.e(TAG, "Server returned BAD_CONDITION as login response status.");
            loginResult = LoginResult.OFFLINE;
        } else if (loginStatus.equals("BAD_TIMESTAMP")) {
            LibLog.e(TAG, "Server returned BAD_TIMESTAMP as login response status.");
            loginResult = LoginResult.OFFLINE;
        }
        return loginResult;
    }

    private LoginResult processSuccessfulLoginResponse(JSONObject serverResponse) {
        LoginResult loginResult;
        try {
            Bootstrap bs;
            ConditionFilters conf = null;
            String key;

            JSONObject jsonBootstrap = serverResponse.getJSONObject("bootstrap");
            bs = Bootstrap.fromJSONObject(jsonBootstrap);
            // Permissions map three ways: FULL gives OK, DONT_LOG gives CANT_LOG, and any other
            // value gives CANT_RUN.
            loginResult = (bs.getPermissions() == Bootstrap.FULL) ? LoginResult.OK : ((bs.getPermissions() == Bootstrap.DONT_LOG) ? LoginResult.CANT_LOG : LoginResult.CANT_RUN);

            // Configuration is optional; without it the session's filters are set to null,
            // overwriting any earlier ones.
            JSONObject jsonConf = jsonBootstrap.optJSONObject("configuration");
            if (jsonConf != null) {
                conf = ConditionFilters.fromJSONObject(jsonConf);
            }

            // If the reply carries no session_key, the current key is kept.
            key = serverResponse.optString("session_key", sessionKey);
            // The parsed values are assigned only after every required part has parsed, so a
            // JSONException leaves the earlier bootstrap, configuration and key unchanged.
            bootstrap = bs;
            configuration = conf;
            sessionKey = key;
            synchronized (this) {
                offlineMode = false;
            }

            // Runs after the key update, so the thread name can reflect the new session key.
            updateThreadName();

        } catch (JSONException e) {
            LibLog.d(TAG, "Invalid server response during login.");
            switchToOfflineMode();
            loginResult = LoginResult.OFFLINE;
        }

        return loginResult;
    }

    @Override
    public synchronized void switchToOnlineMode() {
        LibLog.v(TAG, "Switching to ONLINE mode");
        // A null key or one with the local prefix means the server never issued a key, so the
        // stored login data is replayed; a server-issued key only needs the offline flag cleared.
        if (sessionKey == null || sessionKey.startsWith(SESSION_LOCAL_PREFIX)) {
            if (storage != null) {
                JSONObject serverResponse = performLoginRequest(
                        storage.getTimestamp(),
                        storage.getEmail(),
                        storage.getPassword(),
                        storage.getAppKey(),
                        storage.getAppVersion(),
                        storage.getInitialCondition()
                );
                LoginResult loginResult = processLoginResponse(serverResponse);
                // A retry as anonymous happens only when the stored credentials were rejected;
                // other failures leave the session offline or unable to log.
                if (isOffline() || !canLog()) {
                    if (loginResult == LoginResult.BAD_CREDENTIALS) {
                        LibLog.v(TAG, "Could not log in with stored credentials; uploading as anonymous");
                        serverResponse = performLoginRequest(
                                storage.getTimestamp(), "anonymous@sdk.example", "",
                                storage.getAppKey(),
                                storage.getAppVersion(),
                                storage.getInitialCondition()
                        );
                        processLoginResponse(serverResponse);
                        if (!isOffline() && canLog()) {
                            // Storage is moved under the server-issued key only once that key came
                            // with logging allowed.
                            storage.changeSessionKey(sessionKey);
                        }
                    }
                } else {
                    storage.changeSessionKey(sessionKey);
                }
            }
        } else {
            offlineMode = false;
        }
        if (!isOffline() && canLog()) {
            // Packets persisted in storage join the in-memory queue before upload starts, so
            // offline-recorded data is sent too.
            List<Packet> queuedMessages = storage.getPackets();
            packets.addAll(queuedMessages);
            try {
                upload();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void discard() {
        LibLog.d(TAG, "Discarding session " + getSessionKey());
        // Each stored packet file is deleted; a failure is logged and the loop moves on to the
        // rest.
        List<Packet> packetFiles = storage.getPackets();
        for (Packet p : packetFiles) {
            try {
                p.delete();
            } catch (Exception e) {
                LibLog.w(TAG, "Failed to delete packet " + p.name());
            }
        }
    }

    @Override
    public void upload() throws InterruptedException {
        // Each call starts a new thread, so the caller returns at once and the send runs in the
        // background.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    sendQueuedPackets();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // After draining, an inactive session removes itself from the client's list and,
                // if initialized, has its stored data cleaned; an active session marked as ending
                // finishes the client instead.
                if (!isActive()) {
                    LibLog.v(TAG, "Removing finished non-active session " + getSessionKey());
                    client.getSessions().remove(Session.this);
                    if (isInitialized()) {
                        client.getSessionCleaner().clean(getSessionKey());
                    }
                } else if (ending) {
                    LibLog.v(TAG, "Active session ending on request");
                    client.finish();
                }
            }
        };
        t.start();
    }

    private void sendQueuedPackets() throws InterruptedException {
        while (true) {
            // Waits up to PACKET_POLL_TIMEOUT seconds; a null means the queue stayed empty that
            // long, which ends the loop.
            Packet p = packets.poll(PACKET_POLL_TIMEOUT, TimeUnit.SECONDS);
            if (p == null) {
                break;
            }
            // Empty packets are dropped from the queue without a send attempt.
            if (p.size() == 0) {
                continue;
            }
            LibLog.v(TAG, "Preparing to send " + p.name());
            PacketSender packetSender = new PacketSender(this);
            // The buffer is read, sent and reset under the session's lock, which putMessage holds
            // while storing, so a message stored during the send is not reset away unsent.
            boolean sent;
            synchronized (this) {
                sent = packetSender.sendPacket(p, null, null);
            }
            // The first failed send stops the loop, leaving any remaining queued packets for a
            // later upload.
            if (!sent) {
                break;
            }
            LibLog.d(TAG, "Sent packet " + p.name());
        }
        LibLog.d(TAG, "Upload thread loop ended for session " + getSessionKey());
    }

    @Override
    public void end() {
        // Ending is only scheduled here; the upload thread sees the ending flag after its queue
        // drains and finishes the client.
        scheduleEnd();
    }

    @Override
    public TestCycle[] getCycles() {
        // Market sessions expose no test cycles, so callers always get an empty array rather than
        // null.
        return new TestCycle[0];
    }

}
