/*
 * Uploads one stored packet to the device/messages endpoint and acts on the server's reply.
 * sendPacket reads the packet, wraps its messages in a JSON array inside a request that carries
 * the packet name and session key, sends it with the given credentials, and maps the reply's
 * status to success. On success the packet is deleted and storage starts a new packet; on failure
 * the session switches to offline mode. An empty packet is deleted without sending a request and
 * counts as success.
 */
package com.norvavo.android.session;

import com.norvavo.android.common.Tree;
import com.norvavo.android.session.packet.Packet;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.Network;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PacketSender {

	private static final String TAG = PacketSender.class.getSimpleName();

	AbstractSession session;

	public PacketSender(AbstractSession session) {
		if (session == null)
			throw new IllegalArgumentException("Session object must not be null");
		this.session = session;
	}

	public boolean sendPacket(Packet packet, String email, String password) {
		if (packet == null)
			throw new IllegalArgumentException("Packet cannot be null.");

		boolean success;

		String request = buildPacketRequest(packet);
		if (request == null) {
			/* Empty packets (with no messages) are deleted and skipped.
			 */
			success = true;
		}
		else {
			JSONObject response = sendPacketRequest(request, email, password);
			success = processPacketResponse(response, packet);
			// On a BAD_SESSION reply the session may already have been discarded before this
			// switch to offline mode.
			if (success)
				session.getStorage().newPacket();
			if (!success)
				session.switchToOfflineMode();
		}

		return success;
	}

	private String buildPacketRequest(Packet packet) {
		String messages = formatMessagesArray(packet.read(), packet);
		return messages == null ? null : formatRequestJson(messages, packet);
	}

	/**
	 * An IOException is logged and becomes a null response, which processPacketResponse treats as
	 * a failure.
	 */
	JSONObject sendPacketRequest(String json, String email, String password) {
		JSONObject res = null;
		try {
			res = Network.sendRequest("device/messages", json, email, password);
		}
		catch (IOException e) {
			LibLog.w(TAG, "Failed to send packet request", e);
		}
		return res;
	}

	//NOTE messages must be valid JSON.
	String formatMessagesArray(String messages, Packet packet) {
		String res;
		// Fewer than two characters counts as empty, so the packet is deleted and null tells
		// buildPacketRequest to skip the request. Otherwise joined messages such as {a},{b} become
		// [{a},{b}].
		if (messages.length() < 2) {
			try {
				packet.delete();
			}
			catch (Exception e) {
				LibLog.e(TAG, "Failed to delete empty packet " + packet.name());
			}
			res = null;
		}
		else {
			res = "[" + messages + "]";
		}
		return res;
	}

	String formatRequestJson(String messages, Packet p) {
		Tree req = new Tree();
		req.setValue("packet_id", p.name());
		req.setValue("session_key", session.getSessionKey());
		// Setting the array as a string would serialize it in quotes, so a placeholder is set here
		// and its quoted form is replaced by the raw array text after minifying.
		req.setValue("messages", "#MESSAGES#");
		return req.toMinifiedJSON().replace("\"#MESSAGES#\"", messages);
	}

	private boolean processPacketResponse(JSONObject response, Packet packet) {
		boolean success = false;
		if (response == null) {
			LibLog.w(TAG, "Invalid response from the server while sending packet "
				+ packet.name());
		}
		else {
			String status = retrievePacketResponseStatus(response);
			// Only OK gives success. A missing status reads as INTERNAL_ERROR, which is logged and
			// fails like any unknown status.
			if (status.equals("OK")) {

				success = processSuccessfulPacketResponse(response, packet);
			}
			else if (status.equals("BAD_SESSION")) {

				success = processBadSessionPacketResponse(response);
			}
			else if (status.equals("INTERNAL_ERROR")) {

				LibLog.w(TAG, "Internal server error occurred while trying to send packet "
					+ packet.name());
			}
			else {
				LibLog.e(TAG, "Unexpected status response from the server: " + status);
			}
		}
		return success;
	}

	String retrievePacketResponseStatus(JSONObject response) {
		String res;
		try {
			res = response.getString("status");
		}
		catch (JSONException e) {
			res = "INTERNAL_ERROR";
		}
		return res;
	}

	/**
	 * Returns true even when deletion fails, so the server's acceptance alone decides success.
	 */
	boolean processSuccessfulPacketResponse(JSONObject response, Packet packet) {
		try {
			packet.delete();
		}
		catch (Exception e) {
			LibLog.e(TAG, "Failed to delete packet " + packet.name());
		}
		return true;
	}

	private boolean processBadSessionPacketResponse(JSONObject response) {
		LibLog.w(TAG, "BAD_SESSION received - removing session "
			+ session.getSessionKey());
		// Only a session that is not the client's active one is discarded; the active session is
		// kept and just goes offline.
		if (!session.isActive()) {
			session.discard();
		}

		return false;
	}

}
