/*
 * Deletes session directories on a background worker thread that the constructor starts. Callers
 * pass a session key to clean, which resolves it to a directory under the client's files directory
 * and puts it on a queue. run polls that queue with a timeout, so it rechecks the running flag
 * regularly. Each directory taken from the queue has its files deleted and then the directory
 * itself, unless it holds message or buffer files, in which case none of its files are touched.
 * scheduleEnd only clears the flag, while end also blocks until the worker has left its loop.
 */
package com.norvavo.android.logic;

import com.norvavo.android.util.LibLog;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SessionCleaner implements Runnable {

	private static final String TAG = SessionCleaner.class.getSimpleName();

	/**
	 * Seconds each poll waits; this bounds how long the worker takes to notice that running was
	 * cleared.
	 */
	private static final int GARBAGE_POLL_TIMEOUT = 10;

	/**
	 * Created without a capacity bound, so offer in clean is not refused for lack of room; it
	 * hands directories from caller threads to the worker.
	 */
	private final BlockingQueue<File> directories =
		new LinkedBlockingQueue<File>();
	private final AbstractClient client;

	private final Thread thread;
	/**
	 * Volatile because callers of scheduleEnd write it and the worker thread's loop reads it.
	 */
	private volatile boolean running = false;

	public SessionCleaner(AbstractClient client) {

		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}

		this.client = client;
		// Set before the thread starts so that run enters its loop.
		running = true;

		thread = new Thread(this);
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.setName("ApplauseSessionCleaner");
		thread.start();
	}

	public boolean isRunning() {
		return running;
	}

	public void scheduleEnd() {
		running = false;
	}

	/**
	 * Only enqueues the work: the result says whether the directory was queued, not whether it was
	 * deleted. A key abc maps to filesDir/applause_sessions/abc.
	 */
	public boolean clean(String sessionKey) {
		if (sessionKey == null || sessionKey.length() == 0) {
			throw new IllegalArgumentException(
				"Session key must not be null or empty");
		}
		File sessionsDir =
			new File(client.getFilesDir(), "applause_sessions");
		File dir = new File(sessionsDir, sessionKey);

		LibLog.v(TAG, "Enqueuing " + sessionKey + " for deletion");
		return directories.offer(dir);
	}

	@Override
	public void run() {
		// The loop exits after the current poll once running is false, so directories still queued
		// at that point are not processed.
		while (running) {
			File dir = pollNextSessionDirectory();
			if (dir != null) {
				cleanSession(dir);
			}
		}
	}

	private File pollNextSessionDirectory() {
		File dir = null;
		try {
			// Returns null when the timeout passes with an empty queue; run skips null.
			dir = directories.poll(GARBAGE_POLL_TIMEOUT, TimeUnit.SECONDS);
		}
		catch (InterruptedException ex) {
			// treated like a poll timeout
		}
		return dir;
	}

	private void cleanSession(File dir) {

		LibLog.v(TAG, "Attempting to clean session " + dir.getName());

		deleteSessionFiles(dir);
		deleteSessionDirectory(dir);
	}

	private void deleteSessionFiles(File dir) {
		// list returns null when the path is not a readable directory, for example one already
		// removed, and then nothing is deleted.
		String[] files = dir.list();
		if (files == null) {
			return;
		}

		// One file with a listed prefix keeps every file in place; the directory delete that
		// follows then fails on the non-empty directory and logs a warning.
		if (areMessagesPacketsAmong(files)) {
			LibLog.w(TAG,
				"Attempted to clean up non-empty session directory " +
				dir.getAbsolutePath());
			return;
		}

		for (String file : files) {
			if (!new File(dir, file).delete()) {
				LibLog.w(TAG, "Could not delete file " + file + " inside " +
					dir.getAbsolutePath());
			}
		}
	}

	private boolean areMessagesPacketsAmong(String[] files) {
		for (String file : files) {
			// QA packets ("messages_…") and MARKET buffers both count. The has_crash check never
			// changes the result, because that name starts with none of the prefixes.
			if ((file.startsWith("messages") ||
				file.startsWith("constrainedbuffer") ||
				file.startsWith("bufferentry")) &&
				!file.equals("has_crash")) {
				return true;
			}
		}

		return false;
	}

	private void deleteSessionDirectory(File dir) {
		// File.delete removes only an empty directory, so this succeeds only when every file was
		// deleted above.
		if (dir.delete()) {
			LibLog.d(TAG, dir.getAbsolutePath() + " removed by cleaner");
		}
		else {
			LibLog.w(TAG, dir.getAbsolutePath() +
				" could not be removed by cleaner");
		}
	}

	public void end() {
		scheduleEnd();
		LibLog.v(TAG, "Joining Cleaner worker thread...");
		// Interrupts are swallowed and the join is retried, so end returns only after the worker
		// thread has exited.
		while (true) {
			try {
				thread.join();
				break;
			}
			catch (InterruptedException ex) {
				// keep waiting for the worker to finish
			}
		}
		LibLog.d(TAG, "Cleaner finished");
	}
}
