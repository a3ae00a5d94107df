package com.norvavo.android.session.packet;

import com.norvavo.android.util.ConstrainedBuffer;

import java.io.IOException;

/**
 * Packet backed by a ConstrainedBuffer of strings; exists() is always true and size() counts
 * buffered entries, not bytes.
 */
public class ConstraintBufferPacket implements Packet {

	private ConstrainedBuffer<String> constrainedBuffer;

	public ConstraintBufferPacket(ConstrainedBuffer<String> constrainedBuffer){
		this.constrainedBuffer = constrainedBuffer;
	}

	@Override
	public boolean delete() {
		boolean status = false;
		// Returns false only when deleteStorage throws IOException; the buffer object itself stays
		// referenced.
		try {
			constrainedBuffer.deleteStorage();
			status = true;
		} catch (IOException e) {}
		return status;
	}

	@Override
	public String read() {
		StringBuffer messagesData = new StringBuffer();
		int index = 0;
		// Joins entries with commas and no trailing comma; index is incremented before the size
		// check, so the last entry gets none. An entry that fails to read is skipped but its comma
		// logic still advances.
		while (index < constrainedBuffer.size()) {
			try {
				messagesData.append(constrainedBuffer.get(index++) + (index != constrainedBuffer.size() ? "," : ""));
			} catch (IOException e) {
			} catch (ClassNotFoundException e) {
			}
		}
		return messagesData.toString();
	}

	@Override
	public String name() {
		return constrainedBuffer.getStorageFile().getName();
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public long size() {
		return constrainedBuffer.size();
	}

}
