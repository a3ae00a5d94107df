/*
 * Base for a session that stores messages as JSON and hands packets to an upload queue. A session
 * starts offline with a generated local key, or with a key passed to the constructor. putMessage
 * filters each message through the configuration, stores it, and queues a packet when the session
 * is online and a packet was returned or is due. Permission to log or run comes from the bootstrap
 * once one is set, otherwise from offline mode. Subclasses supply login, packet creation, the
 * online switch and upload; tryToStartInOnlineMode merges stored login data and then switches
 * online.
 */
package com.norvavo.android.session;

import com.norvavo.android.common.Bootstrap;
import com.norvavo.android.common.ConditionFilters;
import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.messages.BaseMessage;
import com.norvavo.android.messages.IssueMessage;
import com.norvavo.android.session.packet.Packet;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.Strings;
import com.norvavo.android.variant.Version;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractSession {

	/**
	 * Prefix that marks keys generated locally in offline mode.
	 */
	public static final String SESSION_LOCAL_PREFIX = "$local$";
	/**
	 * Seconds; putMessage fetches a packet once at least 60,000 ms have passed since the last
	 * fetch.
	 */
	public static final long PACKET_POLL_TIMEOUT = 60;

	public static final String TAG = AbstractSession.class.getSimpleName();

	boolean anonymous = false;
	String sessionKey = null;

	Bootstrap bootstrap = null;
	ConditionFilters configuration = null;

	/**
	 * Both start at construction, so the first timed packet falls due a minute after the session
	 * is created.
	 */
	long lastMessageTime = System.currentTimeMillis();
	long lastPostTime = System.currentTimeMillis();
	StorageInterface storage = null;
	AbstractClient client;
	final BlockingQueue<Packet> packets = new LinkedBlockingQueue<Packet>();
	Thread thread;

	/**
	 * Starts true, so a session stays offline until switchToOnlineMode changes it.
	 */
	boolean offlineMode = true;
	/**
	 * Volatile so that a flag set by scheduleEnd is seen by other threads.
	 */
	volatile boolean ending = false;

	public AbstractSession(AbstractClient client) {
		init(client);
		switchToOfflineMode();
	}

	/**
	 * Does not call switchToOfflineMode, but offlineMode still starts true from its initializer.
	 */
	public AbstractSession(AbstractClient client, String sessionKey) {
		init(client);
		if (sessionKey == null) {
			throw new IllegalArgumentException("Invalid session key.");
		}
		else {
			this.sessionKey = sessionKey;
			updateThreadName();
		}
	}

	protected void init(AbstractClient client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}
		this.client = client;
	}

	public AbstractClient getClient() {
		return client;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public boolean isInitialized() {
		return sessionKey != null;
	}

	public boolean isAnonymous() {
		if (!isInitialized()) {
			throw new IllegalStateException("QaSession not initialized yet");
		}
		return anonymous;
	}

	/**
	 * Compares identity with the client's active session, so a different object with the same key
	 * is not active.
	 */
	public boolean isActive() {
		return this == getClient().getActiveSession();
	}

	public Bootstrap getBootstrap() {
		return bootstrap;
	}

	/**
	 * Until a bootstrap exists, running and logging are allowed only in offline mode.
	 */
	public boolean canRun() {
		return bootstrap != null ? bootstrap.allowsRunning() : isOffline();
	}

	public boolean canLog() {
		return bootstrap != null ? bootstrap.allowsLogging() : isOffline();
	}

	public ConditionFilters getConfiguration() {
		return configuration;
	}

	public abstract TestCycle[] getCycles();

	public StorageInterface getStorage() {
		return storage;
	}

	public synchronized boolean isOffline() {
		return offlineMode;
	}

	public synchronized long getTimeSinceLastMessage() {
		return System.currentTimeMillis() - lastMessageTime;
	}

	public Thread getUploadThread() {
		return thread;
	}

	public void scheduleEnd() {
		ending = true;
	}

	public abstract void end();

	public abstract void discard();

	public abstract void upload() throws InterruptedException;

	public abstract LoginResult login(String user, String password,
		double timestamp, String appKey, Version appVersion);

	public abstract void switchToOnlineMode();

	public synchronized void switchToOfflineMode() {
		LibLog.v(TAG, "Switching to OFFLINE mode");
		offlineMode = true;

		// An existing key is kept, so going back offline after being online does not change the
		// session's key.
		if (sessionKey == null) {
			sessionKey = generateLocalSessionKey();
			updateThreadName();
		}
	}

	private String generateLocalSessionKey() {
		return SESSION_LOCAL_PREFIX + Strings.randomString();
	}

	/**
	 * Does nothing while thread is unset; otherwise a key k in offline mode gives the name
	 * ApplauseSession (k) - OFFLINE.
	 */
	void updateThreadName() {
		if (thread != null) {
			String threadSessionKey;
			if (sessionKey == null) {
				threadSessionKey = "<unknown>";
			}
			else {
				threadSessionKey = sessionKey;
			}
			String name = "ApplauseSession (" + threadSessionKey + ") - "
				+ (isOffline() ? "OFFLINE" : "ONLINE");
			thread.setName(name);
		}
	}

	/**
	 * Returns false only when logging is not allowed, and that check comes before the argument
	 * checks. A message that the configuration filters out still returns true and can still
	 * trigger a packet.
	 */
	public synchronized boolean putMessage(BaseMessage msg) {
		if (!canLog()) {
			return false;
		}

		if (sessionKey == null) {
			throw new IllegalStateException("Session not yet initialized.");
		}
		if (storage == null) {
			throw new IllegalStateException("Storage not available.");
		}
		if (msg == null) {
			throw new IllegalArgumentException("Message cannot be null");
		}

		Packet p = null;
		Tree data = msg.asDataTree();
		String group = msg.getGroup();

		if (getConfiguration() != null) {
			// The filter may return null, and then nothing is stored for this message.
			data = getConfiguration().filterMessage(group, data);
		}

		if (data != null) {
			Tree m = msg.asTree();
			// The envelope from asTree is kept, but its data subtree is swapped for the filtered
			// one.
			m.replaceTree("data", data);
			String issueId = null;
			IssueMessage im = null;
			if (group.equals("ISSUE")) {
				im = (IssueMessage) msg;
				// Only issues with attachments get a random issue id and are stored with their
				// files; all other messages use the plain storeMessage.
				if (im.getAttachmentCount() > 0) {
					issueId = Strings.randomString();
					m.setValue("data/num_attachments",
						im.getAttachmentCount() / 2);
					m.setValue("data/issue_id", issueId);
				}
				addRatingToTree(m, im);
			}
			String message = m.toMinifiedJSON();
			if (issueId == null) {
				p = storage.storeMessage(message);
			}
			else {
				p = storage.storeMessage(issueId, message, im.getAttachments());
			}
			LibLog.v(TAG, "Stored message: " + message);
		}

		long currTime = System.currentTimeMillis();
		boolean isIssue = group.equals("ISSUE");
		boolean moreThanAMin = currTime - lastPostTime >= PACKET_POLL_TIMEOUT * 1000;

		// Fetches a packet only when storing returned none, and then only for an issue or when 60
		// s have passed; a log message 59 s after the last fetch fetches nothing. lastPostTime
		// changes only here.
		if (p == null && (isIssue || moreThanAMin) ) {
			LibLog.v(TAG, "Issue or more than " + Long.toString(PACKET_POLL_TIMEOUT) +
				" secs since last upload");
			p = getPacket();
			lastPostTime = currTime;
		}

		// An interrupt during put skips queuing this packet, and the method still returns true.
		if (p != null && !isOffline()) {
			try {
				packets.put(p);
			}
			catch (InterruptedException ex) {
			}
		}

		// Condition messages do not bump lastMessageTime
		if (!group.equals("CONDITION")) {
			lastMessageTime = System.currentTimeMillis();
		}

		return true;
	}

	abstract void addRatingToTree(Tree m, IssueMessage im);

	abstract Packet getPacket();

	/**
	 * The merge and switchToOnlineMode run on a separate named thread. It needs the client to have
	 * an active session with storage, and each Common.pick gets this session's value first and the
	 * active session's second.
	 */
	void tryToStartInOnlineMode() {
		Thread t = new Thread() {

			@Override
			public void run() {

				AbstractSession activeSession = AbstractSession.this.client.getActiveSession();
				StorageInterface activeStorage = activeSession.getStorage();

				String email = Common.pick(new String[]{AbstractSession.this.storage.getEmail(), activeStorage.getEmail()});
				String password = Common.pick(new String[]{AbstractSession.this.storage.getPassword(), activeStorage.getPassword()});
				TestCycle cycle = Common.pick(new TestCycle[]{AbstractSession.this.storage.getTestCycle(), activeStorage.getTestCycle()});
				String appKey = Common.pick(new String[]{AbstractSession.this.storage.getAppKey(), activeStorage.getAppKey()});
				Version appVersion = Common.pick(new Version[]{AbstractSession.this.storage.getAppVersion(), activeStorage.getAppVersion()});
				String condition = Common.pick(new String[]{AbstractSession.this.storage.getInitialCondition(), activeStorage.getInitialCondition()});
				// The timestamp and bootstrap come only from this session, never from the active
				// one.
				SessionInfo si =
					new SessionInfo(AbstractSession.this.storage.getTimestamp(), email, password, appKey, appVersion,
						condition, sessionKey, AbstractSession.this.bootstrap, cycle);
				AbstractSession.this.storage.updateSessionInfo(si);
				AbstractSession.this.switchToOnlineMode();
			}
		};
		t.setName("ApplauseLogin (" + sessionKey + ")");
		t.start();
	}
}
