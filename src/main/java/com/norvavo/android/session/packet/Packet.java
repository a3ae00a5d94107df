package com.norvavo.android.session.packet;

/**
 * A unit of session data that can be read as one string, sized, named and removed.
 */
public interface Packet {

	/**
	 * Deletes the packet if possible/necessary.
	 * @return true if the operation was successful
	 */
	public boolean delete();

	/**
	 * Vends the packet as a result read. For example, if the packet is a file, it returns a string
	 * then the entire file is "read" as a string.
	 * @return the result of the packet as specified by the packet
	 */
	public String read();

	/**
	 * Returns the name of the packet.
	 * @return the name of the packet
	 */
	String name();

	/**
	 * Returns whether the packet exists (in the case of a file packet, if the file exists)
	 * @return true if the packet exists
	 */
	boolean exists();

	/**
	 *
	 * @return the size of the packet - for file, the # of bytes, for a buffer the total objects
	 */
	long size();
}
