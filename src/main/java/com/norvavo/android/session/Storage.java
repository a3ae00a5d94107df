package com.norvavo.android.session;

import android.util.Log;
import android.util.Pair;

import com.norvavo.android.common.Bootstrap;
import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.logic.MarketClient;
import com.norvavo.android.session.packet.ConstraintBufferPacket;
import com.norvavo.android.session.packet.Packet;
import com.norvavo.android.util.ConstrainedBuffer;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.Strings;
import com.norvavo.android.variant.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles session storage.
 *
 */
public final class Storage implements StorageInterface {

    /**
     * Subdirectory within which live session data is to be stored.
     * Each live session gets a directory identified by its session key
     * within said sub directory.
     */
    public static final String SESSIONS_DIR = "applause_sessions";

    /**
     * Name of the file within a session that stores the login data
     * (email address, an empty line in place of the password, and timestamp).
     */
    public static final String LOGIN_DATA_FILE = "login_data";

    /**
     * Name of the file within a session that stores the application data
     * (app key, and version number & name).
     */
    public static final String APP_DATA_FILE = "app_data";

    /**
     * Name of the file within a session that stores the initial condition.
     */
    public static final String INITIAL_CONDITION_FILE = "initial_condition";

    /**
     * Name of the file within a session that stores the (first) bootstrap
     * that was received in said session.
     */
    public static final String BOOTSTRAP_FILE = "bootstrap";

    /**
     * Name of the file within a session that indicates if the session crashed.
     */
    public static final String CRASH_FILE = "has_crash";

    /**
     * Name prefix of buffer entry files.
     */
    public static final String MESSAGE_PREFIX = "bufferentry";

    /**
     * Name prefix of packet buffer files.
     */
    public static final String PACKET_PREFIX = "constrainedbuffer";

    /**
     * Logging tag.
     */
    public static final String TAG = Storage.class.getSimpleName();

    /**
     * Client requesting storage on this instance.
     */
    private final MarketClient marketClient;

    /**
     * Session information associated with this instance.
     */
    private SessionInfo sessionInfo;

    /**
     * Directory within which to store session data.
     * Only contains valid data if sessionInfo != null.
     */
    private File storageDirectory = null;

    /**
     * ConstrainedBuffer to save packets.
     */
    ConstrainedBuffer<String> constrainedBuffer;

    /**
     * Creates a new Storage object for a session that the Applause client has
     * just started.
     * 
     * @param client
     *            Client instance.
     * @param timestamp
     *            Timestamp of new session.
     * @param email
     *            Email address.
     * @param password
     *            Password.
     * @param appKey
     *            Application key.
     * @param appVersion
     *            Application version information.
     * @param initialCondition
     *            Initial application condition.
     * @param sessionKey
     *            Session key
     * @param bootstrap
     *            First bootstrap received for this session. May be
     *            <code>null</code>.
     */
    public Storage(final MarketClient client, final double timestamp, final String email,
            final String password, final String appKey, final Version appVersion,
            final Tree initialCondition, final String sessionKey,
            final Bootstrap bootstrap) {
        LibLog.v(TAG, "Creating storage object for new session " + sessionKey);

        this.marketClient = client;
        final SessionInfo si = new SessionInfo(timestamp, email, password, appKey, appVersion,
                initialCondition, sessionKey, bootstrap, null);

        // Creates the key's directory and writes the session files before the buffer is opened,
        // since the buffer is placed in storageDirectory's parent and storageDirectory is null
        // until updateSessionInfo has run.
        updateSessionInfo(si);

        try {
            // The buffer lives in the shared sessions directory, not in this session's own
            // directory, which is also where getPackets looks. On IOException the field stays
            // null.
            constrainedBuffer = new ConstrainedBuffer<String>(storageDirectory.getParentFile()); //get a new buffer.
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new Storage object for a session that the Applause client has
     * just started.
     * 
     * @param client
     *            Client instance.
     * @param si
     *            Session information (must be non-null).
     */
    public Storage(final MarketClient client, final SessionInfo si) {
        // Checked first because the log line below dereferences si.
        if (si == null) {
            throw new IllegalArgumentException("Session info must not be null");
        }

        LibLog.v(TAG, "Creating storage object for new session " + si.getSessionKey());

        this.marketClient = client;
        updateSessionInfo(si);

        try {
            constrainedBuffer = new ConstrainedBuffer<String>(storageDirectory.getParentFile()); //get a new buffer.
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new Storage object for an active session previously recorded to
     * non-volatile storage.
     * 
     * @param client
     *            Client instance.
     * @param sessionKey
     *            Session key.
     */
    public Storage(final MarketClient client, final String sessionKey) {
        LibLog.v(TAG, "Creating storage object for stored session " + sessionKey);

        this.marketClient = client;
        // A blank SessionInfo holding only the key is the fallback source for every reader in
        // readData. A missing or empty file therefore yields the blank object's value.
        this.sessionInfo = new SessionInfo();
        this.sessionInfo.setSessionKey(sessionKey);
        // Must run before readData, because the readers resolve files against storageDirectory,
        // which is null until this call.
        ensureDirectory(sessionKey);
        readData();

        try {
            constrainedBuffer = new ConstrainedBuffer<String>(storageDirectory.getParentFile());
        } catch (final IOException e) {
            LibLog.e(TAG, "cannot create packet buffer", e);
        }
    }


    @Override
    public AbstractClient getClient() {
        return marketClient;
    }

    /**
     * Each getter yields null, or NaN for the timestamp, rather than throwing when no session info
     * is held.
     */
    @Override
    public String getSessionKey() {
        return sessionInfo == null ? null : sessionInfo.getSessionKey();
    }

    @Override
    public double getTimestamp() {
        return sessionInfo == null ? Double.NaN : sessionInfo.getTimestamp();
    }

    @Override
    public String getEmail() {
        return sessionInfo == null ? null : sessionInfo.getEmail();
    }

    @Override
    public String getPassword() {
        return sessionInfo == null ? null : sessionInfo.getPassword();
    }

    @Override
    public String getAppKey() {
        return sessionInfo == null ? null : sessionInfo.getAppKey();
    }

    @Override
    public Version getAppVersion() {
        return sessionInfo == null ? null : sessionInfo.getAppVersion();
    }


    @Override
    public String getInitialCondition() {
        return sessionInfo == null ? null : sessionInfo.getInitialCondition();
    }

    @Override
    public Bootstrap getBootstrap() {
        return sessionInfo == null ? null : sessionInfo.getBootstrap();
    }
    @Override
    public void updateSessionInfo(final SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            throw new IllegalArgumentException("New session info must not be null");
        }

        // The placeholder gives changeSessionKey a non-null object with no key. On the first call
        // from a constructor, sessionInfo is still null. With no previous key, its
        // ensureDirectory(old key) branch is skipped.
        this.sessionInfo = new SessionInfo();
        // Moves any existing directory to the new key, or creates it on first use. Throws
        // IllegalArgumentException for a null or empty key.
        changeSessionKey(sessionInfo.getSessionKey());

        // The incoming object is kept by reference, and its fields are written at once,
        // overwriting files of the same name. A null field leaves any earlier file in place.
        this.sessionInfo = sessionInfo;
        saveData();
    }

    /**
     * Sets the session key and, if no storage directory is set yet, determines
     * and creates the storage directory for that key.
     * 
     * @param sessionKey
     *            New session key.
     */
    private void ensureDirectory(final String sessionKey) {
        // Does nothing once a directory is set, not even updating the key. changeSessionKey clears
        // storageDirectory first to force a new path.
        if (storageDirectory == null) {
            sessionInfo.setSessionKey(sessionKey);
            final File sessionsDir = new File(marketClient.getContext().getFilesDir(),
                    SESSIONS_DIR);
            storageDirectory = new File(sessionsDir, sessionKey);

            if (!storageDirectory.exists()) {
                // A failed mkdirs is only logged. Later FileWriter calls into the missing
                // directory then throw IOException, which each saver logs.
                if (!storageDirectory.mkdirs()) {
                    LibLog.d(TAG,
                            "Failed to create storage directory " + storageDirectory.getAbsolutePath());
                } else {
                    LibLog.v(TAG,
                            "Created storage directory " + storageDirectory.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Reads session data from the live session data directory.
     */
    private void readData() {
        // All four readers run while sessionInfo is still the placeholder, so their fallbacks come
        // from it. Only the key survives into the rebuilt object.
        final LoginData loginData = readLoginData();
        final Pair<String, Version> appData = readApplicationData();
        final String initialCondition = readInitialCondition();
        final Bootstrap bootstrap = readBootstrap();
        sessionInfo = new SessionInfo(loginData.timestamp, loginData.email,
                loginData.password, appData.first, appData.second, initialCondition,
                sessionInfo.getSessionKey(), bootstrap, null);
    }

    /**
     * Reads login data from the live session data directory.
     * 
     * @return Valid login data, either from storage or from the current session
     *         information.
     */
    private LoginData readLoginData() {
        String email;
        String password;
        double timestamp;
        final String[] loginData = Files.readLines(new File(storageDirectory, LOGIN_DATA_FILE));

        if (loginData == null || loginData.length <= 0) {
            LibLog.w(TAG,
                    "Could not read login data for session " + sessionInfo.getSessionKey());
            email = sessionInfo.getEmail();
            password = sessionInfo.getPassword();
            timestamp = sessionInfo.getTimestamp();
        } else {
            try {
                email = loginData[0];
                password = loginData[1];
                timestamp = Double.parseDouble(loginData[2]);
            } catch (final Exception e) {
                email = sessionInfo.getEmail();
                password = sessionInfo.getPassword();
                timestamp = sessionInfo.getTimestamp();
            }
        }

        return new LoginData(timestamp, email, password, null);
    }

    /**
     * Reads application data from the live session data directory.
     * 
     * @return Valid application data, either from storage or from the current
     *         session information.
     */
    private Pair<String, Version> readApplicationData() {
        String appKey;
        Version appVersion;
        // Layout: app key, version number, version name, one per line. There is no catch here. A
        // non-empty file with fewer than three lines or a non-integer number throws out of this
        // method and out of the restoring constructor.
        final String[] appData = Files.readLines(new File(storageDirectory, APP_DATA_FILE));

        if (appData == null || appData.length <= 0) {
            LibLog.w(TAG,
                    "Could not read application data for session " + sessionInfo.getSessionKey());
            appKey = sessionInfo.getAppKey();
            appVersion = sessionInfo.getAppVersion();
        } else {
            appKey = appData[0];
            appVersion = new Version(Integer.parseInt(appData[1]), appData[2]);
        }

        return Pair.create(appKey, appVersion);
    }

    /**
     * Reads the initial condition from the live session data directory.
     * 
     * @return Valid initial condition, either from storage or from the current
     *         session information.
     */
    private String readInitialCondition() {
        // Only a null result falls back to the session info. Anything else readFile returns is
        // used as is.
        String initialCondition = Files.readFile(
                new File(storageDirectory, INITIAL_CONDITION_FILE), 0L);

        if (initialCondition == null) {
            LibLog.w(TAG,
                    "Could not read initial condition for session " + sessionInfo.getSessionKey());
            initialCondition = sessionInfo.getInitialCondition();
        }

        return initialCondition;
    }

    /**
     * Reads the bootstrap from the live session data directory.
     * 
     * @return Valid bootstrap, either from storage or from the current session
     *         information.
     */
    private Bootstrap readBootstrap() {
        Bootstrap bootstrap;
        // Layout: permissions as an integer, then hasUpdate as "true" or "false", then the update
        // lines only when true. Integer.parseInt throws on a malformed first line.
        // Boolean.parseBoolean treats anything but "true" (any case) as false.
        final String[] bs = Files.readLines(new File(storageDirectory, BOOTSTRAP_FILE));

        if (bs == null || bs.length <= 0) {
            LibLog.w(TAG,
                    "Could not read bootstrap for session " + sessionInfo.getSessionKey());
            bootstrap = sessionInfo.getBootstrap();
        } else {
            final int permissions = Integer.parseInt(bs[0]);
            final boolean update = Boolean.parseBoolean(bs[1]);

            if (!update) {
                bootstrap = new Bootstrap(permissions);
            } else {
                bootstrap = parseBootstrapWithUpdate(permissions, bs);
            }
        }
        return bootstrap;
    }

    /**
     * Parses the bootstrap data from the array of strings assuming an update is
     * required. Depending on the array's length, may contain: current version
     * (required), update link (optional), change log (optional).
     * 
     * @param permissions int
     * @param bs String[]
     * @return Bootstrap
     */
    private Bootstrap parseBootstrapWithUpdate(final int permissions, final String[] bs) {
        // Splits at the first space only, so the version name may contain spaces. "12 2.0 beta"
        // gives number 12 and name "2.0 beta". A line without a space throws
        // ArrayIndexOutOfBoundsException.
        final String[] currVersion = bs[2].split(" ", 2);
        final Version currentVersion = new Version(Integer.parseInt(currVersion[0]),
                currVersion[1]);
        // Index 3 is the link. saveBootstrap writes a change log only after a link, so a file
        // without a link has at most three lines.
        final String updateLink = bs.length > 3 ? bs[3] : null;
        String changeLog = null;

        // Every line after the link belongs to the change log, which is written unescaped and may
        // span lines. Seven lines give a three-line change log from indexes 4 to 6.
        if (bs.length > 4) {
            final String[] changeLogLines = new String[bs.length - 4];
            System.arraycopy(bs, 4, changeLogLines, 0, changeLogLines.length);
            changeLog = Strings.join(changeLogLines, "\n");
        }

        return updateLink != null ? new Bootstrap(permissions, currentVersion, updateLink,
                changeLog, null) : new Bootstrap(permissions, currentVersion);
    }

    /**
     * Saves session specific data to the live session data directory.
     */
    private void saveData() {
        // Each file is written independently, and each saver returns silently when its fields are
        // null.
        saveLoginData();
        saveApplicationData();
        saveInitialCondition();
        saveBootstrap();
    }

    /**
     * Saves login data for a new session required to revive the
     * <code>SessionInfo</code> object during an abnormal termination.
     */
    private void saveLoginData() {
        // Skips when either is null, so the password is required here even though it is not
        // written.
        if (sessionInfo.getEmail() == null || sessionInfo.getPassword() == null) {
            return;
        }
        FileWriter fw;
        try {
            // false truncates the file, so each save replaces the previous content.
            fw = new FileWriter(new File(storageDirectory, LOGIN_DATA_FILE), false);

            try {
                fw.write(sessionInfo.getEmail() + '\n');
                fw.write('\n'); // the password stays in memory only; a restored session reads it as ""
                fw.write(Double.toString(sessionInfo.getTimestamp()) + '\n');
            } catch (final Exception e) {
                // Write failures are logged here and close still runs. An IOException from opening
                // or closing reaches the outer handler.
                Log.w(TAG, "failed to save login data", e); //NO PMD
            } finally {
                fw.close();
            }
        } catch (final IOException e) {
            LibLog.e(TAG, "Could not write login data to file.");
        }
    }

    /**
     * Saves application data for a new session required to revive the
     * <code>SessionInfo</code> object during an abnormal termination.
     */
    private void saveApplicationData() {
        if (sessionInfo.getAppKey() == null || sessionInfo.getAppVersion() == null) {
            return;
        }
        FileWriter fw;
        try {
            fw = new FileWriter(new File(storageDirectory, APP_DATA_FILE), false);

            try {
                fw.write(sessionInfo.getAppKey() + '\n');
                // The number gets its own line so readApplicationData can parse it with
                // Integer.parseInt.
                fw.write(sessionInfo.getAppVersion().getNumber() + "\n");
                fw.write(sessionInfo.getAppVersion().getName() + '\n');
            } finally {
                fw.close();
            }
        } catch (final IOException e) {
            LibLog.e(TAG, "Could not write application data to file.");
        }
    }

    /**
     * Saves the initial condition for a new session required to revive the
     * <code>SessionInfo</code> object during an abnormal termination.
     */
    private void saveInitialCondition() {
        if (sessionInfo.getInitialCondition() == null) {
            return;
        }
        FileWriter fw;
        try {
            fw = new FileWriter(new File(storageDirectory, INITIAL_CONDITION_FILE), false);

            try {
                // Written with no trailing newline. readInitialCondition reads it with readFile
                // rather than line by line.
                fw.write(sessionInfo.getInitialCondition());
            } finally {
                fw.close();
            }
        } catch (final IOException e) {
            LibLog.e(TAG, "Could not write initial condition to file.");
        }
    }

    /**
     * Saves a new session's first bootstrap required to revive the
     * <code>SessionInfo</code> object during an abnormal termination.
     */
    private void saveBootstrap() {
        if (sessionInfo.getBootstrap() == null) {
            return;
        }
        FileWriter fw;
        try {
            fw = new FileWriter(new File(storageDirectory, BOOTSTRAP_FILE), false);

            try {
                final Bootstrap bs = sessionInfo.getBootstrap();

                // Line order must match readBootstrap: permissions, hasUpdate, then the version
                // line, link and change log.
                fw.write(Integer.toString(bs.getPermissions()) + '\n');
                fw.write(Boolean.toString(bs.hasUpdate()) + '\n');

                if (bs.hasUpdate()) {
                    final Version ver = bs.getCurrentVersion();
                    fw.write(Integer.toString(ver.getNumber()) + " " + ver.getName() + '\n');
                    // The change log is nested under the link, so index 3 is always the link when
                    // readBootstrap sees more than three lines.
                    if (bs.getUpdateLink() != null) {
                        fw.write(bs.getUpdateLink() + '\n');
                        if (bs.getChangeLog() != null) {
                            fw.write(bs.getChangeLog() + '\n');
                        }
                    }
                }
            } finally {
                fw.close();
            }
        } catch (final IOException e) {
            LibLog.e(TAG, "Could not write bootstrap to file.");
        }
    }

    @Override
    public void changeSessionKey(final String sessionKey) {
        // Logged before validation, so a rejected key still appears in the log.
        LibLog.v(TAG, "Changing session key from "
                + (sessionInfo.getSessionKey() != null ? sessionInfo.getSessionKey() : "<none>")
                + " to " + sessionKey);

        if (sessionKey == null || sessionKey.length() == 0) {
            throw new IllegalArgumentException("Session key must not be null or empty.");
        }

        // Makes sure storageDirectory is set for the current key so the rename below has a source.
        // This has no effect when storageDirectory is already set.
        if (sessionInfo.getSessionKey() != null) {
            ensureDirectory(sessionInfo.getSessionKey());
        }

        sessionInfo.setSessionKey(sessionKey);

        if (storageDirectory != null) {
            // Moves the whole directory, files included, to the new key. A failed rename is only
            // logged. The old files then stay under the old key, and the directory used below for
            // the new key does not receive them.
            if (!storageDirectory.renameTo(new File(storageDirectory.getParentFile(), sessionKey))) {
                LibLog.e(TAG,
                        "Could not rename storage directory for session with (new) key=" + sessionKey);
            }
        }

        // Cleared so ensureDirectory computes the path for the new key instead of keeping the old
        // one.
        storageDirectory = null;
        ensureDirectory(sessionKey);
        LibLog.v(TAG, "Session key changed to " + sessionInfo.getSessionKey());
    }

    @Override
    public boolean hasCrashed() {
        // The crash flag is the presence of has_crash in the session directory, which
        // listCrashedSessions also checks.
        if (storageDirectory == null) {
            throw new IllegalStateException("No storage directory");
        }

        final File crashFile = new File(storageDirectory, CRASH_FILE);

        return crashFile.exists();
    }

    @Override
    public void setCrashFlag(final boolean hasCrashed) {
        if (storageDirectory == null) {
            throw new IllegalStateException("No storage directory");
        }

        final File crashFile = new File(storageDirectory, CRASH_FILE);
        final boolean crashFileExists = crashFile.exists();

        // The file is touched only when the requested state differs, so repeated calls with the
        // same value do nothing.
        if (hasCrashed && !crashFileExists) {
            createCrashFile(crashFile);
        } else if (!hasCrashed && crashFileExists) {
            deleteCrashFile(crashFile);
        }
    }

    /**
     * Writes a crash indicator file to the storage directory.
     *
     * @param crashFile
     */
    private void createCrashFile(final File crashFile) {
        try {
            // false means the file already existed, e.g. it was created after the exists check. An
            // IOException is dropped without logging.
            if (!crashFile.createNewFile()) {
                LibLog.w(TAG,
                        "Failed to flag the session " + sessionInfo.getSessionKey() + " as crashed"); //NO PMD
            }
        } catch (final IOException e) {
            // Ignored
        }
    }

    /**
     * Deletes the crash file from the storage directory.
     *
     * @param crashFile
     */
    private void deleteCrashFile(final File crashFile) {
        if (!crashFile.delete()) {
            LibLog.w(TAG,
                    "Failed to remove the crash flag from session " + sessionInfo.getSessionKey()); //NO PMD
        }
    }

    @Override
    public Packet storeMessage(final String message) {
        return storeMessage(null, message, null);
    }

    @Override
    public Packet storeMessage(final String messageId, final String message, final List<Pair<String, File>> attachments) {
        // The message is appended to the shared buffer before attachments are handled. An
        // IOException is only printed, and a packet is returned regardless.
        try {
            constrainedBuffer.add(message);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        if (attachments != null) {
            moveMessageAttachments(messageId, attachments);
        }
        // Each call wraps the same buffer in a new packet object.
        return new ConstraintBufferPacket(constrainedBuffer);
    }

    /**
     * Moves attachments associated with a specific message stored on the
     * receiver to the current session's storage directory.
     *
     * @param messageId Message identifier.
     * @param attachments Files to move to the storage directory.
     */
    private void moveMessageAttachments(final String messageId, final List<Pair<String, File>> attachments) {
        for (final Pair<String, File> e : attachments) {
            // The target name is type + list index + "_" + messageId + extension. Type "log",
            // index 2 and id "m7" give "log2_m7" followed by what Files.getExtension returns.
            // indexOf returns the first equal pair, so two equal entries get the same name, and
            // the second is skipped below as existing.
            final File attachmentFile = new File(storageDirectory,
                    e.first + attachments.indexOf(e) + "_" + messageId + Files.getExtension(e.second.getName()));

            if (!e.second.exists()) {
                LibLog.e(TAG, "File " + e.second + " does not exist");
                continue;
            }

            // Existing targets are never overwritten, and the source file stays where it is.
            if (attachmentFile.exists()) {
                LibLog.e(TAG, "File " + attachmentFile + " already exists");
                continue;
            }

            // renameTo moves the file, so on success the source path no longer exists.
            if (!e.second.renameTo(attachmentFile)) {
                LibLog.e(TAG,
                        "Failed to move attachment file from " + e.second + " to "
                                + attachmentFile.getAbsolutePath());
            }
        }
    }

    @Override
    public List<Packet> getPackets() {
        List<Packet> packets;

        // Requires a key. Packet files are looked up in the shared sessions directory, the parent
        // of this session's directory.
        if (sessionInfo.getSessionKey() == null) {
            throw new IllegalStateException("No session key available.");
        }

        ensureDirectory(sessionInfo.getSessionKey());

        // listFiles gives no order guarantee, so the packets are not sorted.
        final File[] res = storageDirectory.getParentFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                return filename.startsWith(PACKET_PREFIX);
            }
        });

        // null means the directory could not be listed, and an empty list is returned instead.
        if (res == null) {
            packets = new ArrayList<Packet>(0);
        } else {
            packets = new ArrayList<Packet>();
            for (int i = 0; i < res.length; i++) {
                try {
                    final ConstrainedBuffer<String> packet = new ConstrainedBuffer<String>(res[i]);
                    packets.add(new ConstraintBufferPacket(packet));
                } catch (final IOException e) {
                    // A buffer that cannot be opened is skipped, so the list may be shorter than
                    // the number of matching files.
                    e.printStackTrace();
                }
            }
        }

        return packets;
    }

    @Override
    public Packet nextPacket() {
        // Wraps the current buffer without adding or resetting anything.
        return new ConstraintBufferPacket(constrainedBuffer);
    }

    @Override
    public List<Pair<String, File>> getAttachments(final String messageId) {
        final List<Pair<String, File>> res = new ArrayList<Pair<String, File>>();

        if (storageDirectory != null) {
            // Matches "_" + messageId anywhere in the name, the pattern moveMessageAttachments
            // writes.
            final File[] files = storageDirectory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String filename) {
                    return filename.contains('_' + messageId);
                }
            });

            for (final File file : files) {
                // type is everything before the first match, index digits included. "log2_m7.txt"
                // gives "log2".
                final String type = file.getName().split('_' + messageId)[0];
                res.add(new Pair<String, File>(type, file));
            }
        }

        return res;
    }

    @Override
    public void setTestCycle(TestCycle testCycle) {
        // Test cycles are not kept by this storage.
    }

    @Override
    public TestCycle getTestCycle() {
        // Always null, since setTestCycle keeps nothing.
        return null;
    }

    @Override
    public void newPacket() {
        try {
            // Failures are only printed, and the same buffer object stays in use.
            constrainedBuffer.resetStorage();
        } catch (final IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public SessionInfo getSessionInfo() {
        return null;
    }

    /**
     * Returns currently active session keys whose data is stored on the device.
     * This includes all sessions that have not yet been reported.
     * No attempt is made in this call to verify that a specific session has not
     * actually been reported, but may still be stored on the device due to a
     * subtle timing chance.
     *
     * @param client Client that owns this storage.
     * @return Live session keys array of top-level directory names.
     */
    public static String[] listCurrentSessions(final MarketClient client) {
        if (client == null) {
            throw new IllegalArgumentException("Client must not be null");
        }

        String[] res;
        final File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
        // A session counts as current while its own directory holds at least one file starting
        // with PACKET_PREFIX. Entries that cannot be listed are excluded.
        res = sessionsDir.list(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                final File sessionDir = new File(dir, filename);
                final String[] msgFiles = sessionDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(final File dir, final String filename) {
                        return filename.startsWith(PACKET_PREFIX);
                    }
                });

                return msgFiles != null && msgFiles.length > 0;
            }
        });

        // A missing sessions directory makes list return null, reported as an empty array.
        if (res == null) {
            res = new String[0];
        }

        return res;
    }

    /**
     * Returns the session keys of crashed sessions on the device whose data has
     * not yet been reported. Notice the timing constraints that apply for
     * <code>currentSessions</code>.
     *
     * @param client Client instance (must be non-null).
     * @return Crashed session keys.
     */
    public static String[] listCrashedSessions(final MarketClient client) {
        if (client == null) {
            throw new IllegalArgumentException("Client must not be null");
        }

        String[] res;
        final File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
        // Independent of the packet check, so a crashed session may also appear among current or
        // completed sessions.
        res = sessionsDir.list(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                final File sessionDir = new File(dir, filename);
                final String[] crashFiles = sessionDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(final File dir, final String filename) {
                        return filename.equals(CRASH_FILE);
                    }
                });

                return crashFiles != null && crashFiles.length > 0;
            }
        });

        if (res == null) {
            res = new String[0];
        }

        return res;
    }

    /**
     * Returns the session keys of completed sessions on the device. A completed
     * session is one that has no more packet buffers to report.
     *
     * @param client Client instance (must be non-null).
     * @return Completed session keys.
     */
    public static String[] listCompletedSessions(final MarketClient client) {
        if (client == null) {
            throw new IllegalArgumentException("Client must not be null");
        }

        String[] res;
        final File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
        // Exact complement of listCurrentSessions for each entry: no packet files, or a listing
        // that returned null.
        res = sessionsDir.list(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                final File sessionDir = new File(dir, filename);
                final String[] msgFiles = sessionDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(final File dir, final String filename) {
                        return filename.startsWith(PACKET_PREFIX);
                    }
                });

                return msgFiles == null || msgFiles.length == 0;
            }
        });

        if (res == null) {
            res = new String[0];
        }

        return res;
    }
}
