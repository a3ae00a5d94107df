/*
 * Looks up the application on the server on a background thread and then gives the outcome to
 * registered listeners on the main thread. Each identify call queues its key and starts a thread
 * whose run builds a request from one queued key, the library version and the mode, then posts it
 * to the "device/identify" endpoint. The JSON reply becomes an IdentifyResponse: OFFLINE when no
 * reply arrived, or null when the reply was malformed. The result is posted to the main looper, so
 * listeners must be added before that post runs or they miss this result.
 */
package com.norvavo.android.logic;

import android.os.Handler;
import android.os.Looper;

import com.norvavo.android.Applause;
import com.norvavo.android.common.Bootstrap;
import com.norvavo.android.common.Tree;
import com.norvavo.android.common.User;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.Network;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QaIdentifyHandler implements Runnable {

	private static final String TAG = QaIdentifyHandler.class.getSimpleName();
	/**
	 * A concurrent queue, because identify adds keys on the caller's thread while each identify
	 * thread polls them on its own thread.
	 */
	private Queue<String> applicationKeys = new ConcurrentLinkedQueue<String>();
	@SuppressWarnings("unused")
	private Thread identifyThread = null;
	/**
	 * List of listeners whose onIdentifyFinished will be called upon finishing
	 * identify call
	 */
	private List<WeakReference<OnIdentifyFinishedListener>> identifyFinishedListeners = new ArrayList<WeakReference<OnIdentifyFinishedListener>>();

	/**
	 * Called on the main thread; the response is null when the server's JSON could not be parsed,
	 * so implementations must handle null.
	 */
	public static interface OnIdentifyFinishedListener {
		public void onIdentifyFinished(IdentifyResponse response);
	}

	/**
	 * Only a weak reference is kept, so the caller must hold its own strong reference; otherwise
	 * the listener can be collected and silently skipped at dispatch.
	 */
	public void addOnIdentifyFinishedListener(OnIdentifyFinishedListener ifl) {
		identifyFinishedListeners
				.add(new WeakReference<OnIdentifyFinishedListener>(ifl));
	}

	public boolean removeOnIdentifyFinishedListener(
			OnIdentifyFinishedListener ifl) {
		return Common.removeFromReferencesList(identifyFinishedListeners, ifl);
	}

	public void identify(String appKey) {
		if (appKey == null || appKey.length() == 0)
			throw new IllegalArgumentException(
					"Application key must not be null or empty");
		// Each call queues its key and starts one thread, which takes one key from the queue, so a
		// second identify call before the first thread builds its request still sends both keys.
		applicationKeys.add(appKey);

		identifyThread = new Thread(this);
		identifyThread.setName("ApplauseIdentify");
		identifyThread.start();
	}

	@Override
	public void run() {
		LibLog.d(TAG, "Performing /identify request");

		// Construct request and send it
		Tree request = buildRequest();
		JSONObject jsonResponse = sendRequest(request);
		IdentifyResponse response;
		// sendRequest returns null after an I/O error, and that case is reported as OFFLINE rather
		// than as a null response.
		if (jsonResponse == null) {
			LibLog.w(TAG, "Did not receive response for identify request");
			response = new IdentifyResponse(IdentifyResult.OFFLINE, null, null);
		} else {
			response = processResponse(jsonResponse);
		}
		LibLog.i(TAG, "Identify request performed; response="
				+ (response != null ? response.toString() : "null"));
		
		// A final copy is needed so the anonymous Runnable can capture the result.
		final IdentifyResponse finalResponse = response;
		
		// Executes on UI thread and dispatches all identify result listeners
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				dispatchIdentifyFinished(finalResponse);
			}
		});
	}

	/**
	 * Constructs identify request (does NOT include app version).
	 * 
	 * @return Tree containing the request data
	 */
	private Tree buildRequest() {
		Tree res = new Tree();
		// The oldest queued key is taken, which need not be the key from the identify call that
		// started this thread; poll yields null if the queue is empty.
		res.setValue("application_key", applicationKeys.poll());
		res.attachTree("library_version", Applause.getClient()
				.getClientVersion().toTree());
		res.setValue("mode", "QA_MODE");
		return res;
	}

	private JSONObject sendRequest(Tree request) {
		JSONObject jsonResponse;
		try {
			jsonResponse = Network.sendRequest("device/identify", request);
		} catch (IOException e) {
			LibLog.e(TAG, "I/O error while sending identify request");
			jsonResponse = null;
		}
		return jsonResponse;
	}

	private IdentifyResponse processResponse(JSONObject response) {
		IdentifyResponse identifyResponse;
		try {
			// A missing status throws JSONException and makes the whole response null, while
			// bootstrap and users are optional and simply become null.
			String status = response.getString("status");
			JSONObject jsonBootstrap = response.optJSONObject("bootstrap");
			JSONArray jsonUsers = response.optJSONArray("users");

			IdentifyResult result = parseResponseStatus(status);
			Bootstrap bootstrap = (jsonBootstrap != null ? Bootstrap
					.fromJSONObject(jsonBootstrap) : null);
			List<User> users = parseUsersList(jsonUsers);

			User[] userArray = null;
			// An empty users array is treated like a missing one: for "users": [] the array passed
			// on is null, not zero-length.
			if (users != null && users.size() != 0) {
				userArray = new User[users.size()];
				users.toArray(userArray);
			}

			identifyResponse = new IdentifyResponse(result, bootstrap, userArray);
		} catch (JSONException e) {
			LibLog.e(TAG, "Malformed JSON response received from the server: "
					+ response.toString());
			identifyResponse = null;
		}
		return identifyResponse;
	}

	/**
	 * Only OK and BAD_APPLICATION get their own results; every other status, including unknown
	 * ones, is reported as OFFLINE.
	 */
	private IdentifyResult parseResponseStatus(String status) {
		IdentifyResult result;
		if (status.equals("OK")) {
			LibLog.i(TAG, "Identify request succeeded (OK)");
			result = IdentifyResult.OK;
		} else if (status.equals("BAD_REQUEST")) {
			LibLog.e(TAG, "Server returned BAD_REQUEST as identify response status.");
			result = IdentifyResult.OFFLINE;
		} else if (status.equals("BAD_APPLICATION")) {
			LibLog.e(TAG, "BAD_APPLICATION status received - invalid application.");
			result = IdentifyResult.WRONG_APPLICATION;
		} else if (status.equals("BAD_MODE")) {
			LibLog.e(TAG, "BAD_MODE status received - invalid mode");
			result = IdentifyResult.OFFLINE;
		} else if (status.equals("BAD_LIBRARY")) {
			LibLog.e(TAG, "Server returned BAD_LIBRARY as identify response status");
			result = IdentifyResult.OFFLINE;
		} else if (status.equals("INTERNAL_ERROR")) {
			LibLog.e(TAG, "Server returned INTERNAL_ERROR as identify response status");
			result = IdentifyResult.OFFLINE;
		} else {
			LibLog.e(TAG, "Unknown identify response status: " + status);
			result = IdentifyResult.OFFLINE;
		}
		return result;
	}

	private List<User> parseUsersList(JSONArray usersList) {
		List<User> users;
		// A missing array gives null, an empty array gives an empty list, and one malformed entry
		// discards all users parsed so far and gives null.
		if (usersList == null) {
			users = null;
		} else {
			users = new ArrayList<User>();
			if (usersList.length() != 0) {
				try {
					for (int i = 0; i < usersList.length(); ++i) {
						JSONObject jsonUser = usersList.getJSONObject(i);
						users.add(User.fromJSONObject(jsonUser));
					}
				} catch (JSONException e) {
					LibLog.e(TAG, "Malformed users list in response for 'identify' request");
					users = null;
				}
			}
		}
		return users;
	}

	/**
	 * Notifies all listeners about Identify request result
	 */
	private void dispatchIdentifyFinished(IdentifyResponse response) {
		// Notify all listeners about identify response; a copy is walked, since a listener may
		// add or remove listeners in its callback
		Iterator<WeakReference<OnIdentifyFinishedListener>> it = new ArrayList<WeakReference<OnIdentifyFinishedListener>>(
				identifyFinishedListeners).iterator();
		// Cleared references are removed from the list while iterating; live listeners are called
		// in the order they were added.
		while (it.hasNext()) {
			WeakReference<OnIdentifyFinishedListener> idfReference = it.next();
			OnIdentifyFinishedListener ifl = idfReference.get();
			if (ifl != null)
				ifl.onIdentifyFinished(response);
			else
				// Remove references to destroyed listeners from the list
				identifyFinishedListeners.remove(idfReference);
		}
	}
}
