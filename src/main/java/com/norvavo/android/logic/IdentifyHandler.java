package com.norvavo.android.logic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs /identify on a background thread and delivers the result on the thread this Handler is
 * bound to.
 */
public class IdentifyHandler extends Handler implements Runnable {
    private final static String TAG = IdentifyHandler.class.getSimpleName();

    private Thread identifyThread = null;

    private List<WeakReference<OnIdentifyFinishedListener>> identifyFinishedListeners = new ArrayList<WeakReference<OnIdentifyFinishedListener>>();

    private String applicationKey;

    /**
     * Adds given object to the set of listeners to be notified about identify request completion.
     * <p>
     * The listener is stored inside a weak reference, so if it's not referenced from anywhere else
     * it will be garbage collected sometime.
     *
     * @param ifl Callback object to pass on identify request completion to.
     */
    public void addOnIdentifyFinishedListener(OnIdentifyFinishedListener ifl) {
        identifyFinishedListeners.add(new WeakReference<OnIdentifyFinishedListener>(ifl));
    }

    /**
     * Removes callback object from the list of objects to be notified about identify request completion.
     *
     * @param ifl Callback object to be removed (the same object that was used in addOnIdentifyFinishedListener())
     * @return True if the object was found and removed, or false if the specified object was not found
     *         in the list of listeners.
     */
    public boolean removeOnIdentifyFinishedListener(OnIdentifyFinishedListener ifl) {
        return Common.removeFromReferencesList(identifyFinishedListeners, ifl);
    }

    /**
     * Performs asynchronous identify() request to the server and notifies subscribers about request completion.
     *
     * @param appKey Application key used in the request.
     * @throws IllegalArgumentException If appKey is null or empty
     */
    public void identify(String appKey) {
        if (appKey == null || appKey.length() == 0)
            throw new IllegalArgumentException("Application key must not be null or empty");

        // Each call starts a new thread and overwrites the key, so overlapping calls share
        // whichever key was set last.
        applicationKey = appKey;
        identifyThread = new Thread(this);
        identifyThread.setName("ApplauseIdentify");
        identifyThread.start();
    }

    /**
     * Performs /identify request to the server and notifies the main thread about the completion.
     */
    public void run() {
        LibLog.d(TAG, "Performing /identify request with key=" + applicationKey);

        Tree request = buildRequest();
        JSONObject jsonResponse = sendRequest(request);
        IdentifyResponse response;

        if (jsonResponse == null) {
            LibLog.w(TAG, "Did not receive response for identify request");
            // No network response is reported as OFFLINE, which isOK() still treats as usable.
            response = new IdentifyResponse(IdentifyResult.OFFLINE, null, null);
        } else {
            response = processResponse(jsonResponse);
        }

        // The response is null when the JSON could not be parsed, and listeners still receive it.
        LibLog.i(TAG, "Identify request performed; response=" + (response != null ? response.toString() : "null"));
        notifyMainThread(response);
    }

    // Builds proper request for /identify API endpoint
    private Tree buildRequest() {
        Tree request = new Tree();
        request.setValue("application_key", applicationKey);
        return request;
    }

    // Sends /identify request to the backend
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

    // Processes server response and returns IdentifyResponse containing the response
    private IdentifyResponse processResponse(JSONObject response) {
        IdentifyResponse identifyResponse;

        try {
            // A missing status throws JSONException and makes the whole response null; bootstrap
            // and users are optional.
            String status = response.getString("status");
            JSONObject jsonBootstrap = response.optJSONObject("bootstrap");
            JSONArray jsonUsers = response.optJSONArray("users");

            IdentifyResult result = parseResponseStatus(status);
            Bootstrap bootstrap = jsonBootstrap != null ? Bootstrap.fromJSONObject(jsonBootstrap) : null;
            // A malformed users list yields null users rather than failing the whole response.
            List<User> users = parseUsersList(jsonUsers);

            // Hack - we need to pass array of users instead of a list (for Parcelable support)
            User[] userArray = null;
            if (users != null) {
                userArray = new User[users.size()];
                users.toArray(userArray);
            }

            identifyResponse = new IdentifyResponse(result, bootstrap, userArray);
        } catch (JSONException e) {
            LibLog.e(TAG, "Malformed JSON response received from the server: " + response.toString());
            identifyResponse = null;
        }

        return identifyResponse;
    }

    // Validates response.status field and produces appropriate IdentifyResult.
    // In case of any invalid status (or error), the OFFLINE result is produced.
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

    // Parses and validates JSON about "users" quick-login user list.
    // On error the null is returned.
    private List<User> parseUsersList(JSONArray usersList) {
        List<User> users;

        if (usersList == null) {
            users = null;
        } else {
            users = new ArrayList<User>();

            // An empty array gives an empty list, not null, which still counts as quick login
            // upstream.
            if (usersList.length() != 0) {
                try {
                    for (int i = 0; i < usersList.length(); i++) {
                        JSONObject jsonUser = usersList.getJSONObject(i);
                        users.add(User.fromJSONObject(jsonUser));
                    }
                } catch (JSONException e) {
                    LibLog.e(TAG, "Malformed users list in response for 'identify' request");
                    // One bad entry drops the whole list, including entries parsed before it.
                    users = null;
                }
            }
        }

        return users;
    }

    // Sends a message to the main thread containing identify response to notify all the listeners about it
    private void notifyMainThread(IdentifyResponse response) {
        Bundle bundle = new Bundle();
        // Passed as a Parcelable because Message data crosses threads through a Bundle.
        bundle.putParcelable("response", response);

        Message msg = Message.obtain();
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Called on a main thread to send identify response to client application.
     */
    public void handleMessage(Message msg) {
        IdentifyResponse response = msg.getData().getParcelable("response");
        dispatchIdentifyFinished(response);
    }

    // Calls all the OnIdentifyFinishedListeners with given response
    private void dispatchIdentifyFinished(IdentifyResponse response) {
        // Listeners whose weak reference was cleared are removed while iterating, using the
        // iterator so the list is not modified under it.
        for (Iterator<WeakReference<OnIdentifyFinishedListener>> it = identifyFinishedListeners.iterator(); it.hasNext(); ) {
            OnIdentifyFinishedListener ifl = it.next().get();

            if (ifl != null) {
                ifl.onIdentifyFinished(response);
            } else {
                it.remove();
            }
        }
    }

    /**
     * Defines callback that the client application must implement to receive notification when
     * the identify request is performed (either successfully or on error).
     * <p>
     * The response parameter of onIdentifyFinished may be null if the server response could not be parsed.
     */
    public interface OnIdentifyFinishedListener {
        public void onIdentifyFinished(IdentifyResponse response);
    }

}
