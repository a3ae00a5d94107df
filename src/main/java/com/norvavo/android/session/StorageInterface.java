package com.norvavo.android.session;

import android.util.Pair;

import com.norvavo.android.common.Bootstrap;
import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.session.packet.Packet;
import com.norvavo.android.variant.Version;

import java.io.File;
import java.util.List;

/**
 * Handles session storage.
 *
 */
public interface StorageInterface {

    /**
     * Returns the client that owns this storage instance.
     *
     * @return Owner client.
     */
    AbstractClient getClient();

    /**
     * Returns the session key associated with this storage instance.
     *
     * @return Session key.
     */
    String getSessionKey();

    /**
     * Returns the timestamp of the session associated with this storage
     * instance.
     *
     * @return Timestamp.
     */
    double getTimestamp();

    /**
     * Returns the email address for the session associated with this storage
     * instance.
     *
     * @return Email address.
     */
    String getEmail();

    /**
     * Returns the password for the session associated with this storage
     * instance.
     *
     * @return Password.
     */
    String getPassword();

    /**
     * Returns the application key associated with this storage instance.
     *
     * @return Application key.
     */
    String getAppKey();

    /**
     * Returns the application version associated with this storage instance.
     *
     * @return Application version.
     */
    Version getAppVersion();

    /**
     * Returns the initial condition associated with this storage instance.
     *
     * @return Initial condition.
     */
    String getInitialCondition();

    /**
     * Returns the first bootstrap associated with this session, if any.
     *
     * @return Bootstrap object.
     */
    Bootstrap getBootstrap();

    /**
     * Returns the test cycle associated with this session.
     *
     * @return Test cycle.
     */
    TestCycle getTestCycle();

    /**
     * Sets the test cycle to indicate that this session is part of such.
     *
     * @param testCycle Test cycle.
     */
    void setTestCycle(TestCycle testCycle);

    /**
     * Starts a new packet for subsequent messages. In Storage this resets the shared buffer, and a
     * failure there is not reported to the caller.
     */
    void newPacket();

    /**
     * Sets a new session info for a session. Typically, this is called when the
     * Applause client has offically initiated a new session.
     *
     * @param sessionInfo Session information object (for a new session).
     */
    void updateSessionInfo(SessionInfo sessionInfo);

    /**
     * Changes the session key of the session represented by this storage
     * instance.
     * 
     * @param sessionKey
     *            New session key for session.
     */
    void changeSessionKey(String sessionKey);

    /**
     * Indicates whether this storage instance has crashed before.
     * 
     * @return True if the session crashed, false otherwise.
     */
    boolean hasCrashed();

    /**
     * Stores a message using the specified serialized message in this instance.
     * 
     * @param message Serialized message.
     * @return Packet as a result of storing this message.
     */
    Packet storeMessage(String message);

    /**
     * Stores a message and associated attachments using the specified
     * serialized message in this instance.
     * 
     * @param messageId Unique Message Identifier.
     * @param message Serialized message.
     * @param attachments Ordered list of message attachments.
     * @return ConstrainedBuffer packet.
     */
    Packet storeMessage(String messageId, String message, List<Pair<String, File>> attachments);

    /**
     * Sets or removes the flag from this instance indicating whether the
     * corresponding session crashed.
     * 
     * @param flag Flag indicating whether the session crashed.
     */
    void setCrashFlag(boolean flag);

    /**
     * Returns all packets associated with this session.
     * 
     * @return List of packets (empty if no packets are available).
     */
    List<Packet> getPackets();

    /**
     * Object used to buffer incoming messages.
     *
     * @return ConstrainedBuffer object.
     */
    Packet nextPacket();

    /**
     * Returns the session information for this storage. Storage always returns null here, so
     * callers must cope with null and can read each field through the individual getters.
     */
    SessionInfo getSessionInfo();

    /**
     * Gets a list of files associated to a message.
     *
     * @param messageId Message identifier.
     * @return List of files associated to the message.
     */
    List<Pair<String, File>> getAttachments(String messageId);
}
