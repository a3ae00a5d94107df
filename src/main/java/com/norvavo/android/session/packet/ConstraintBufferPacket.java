package com.norvavo.android.session.packet;

import com.norvavo.android.util.ConstrainedBuffer;
import com.norvavo.android.util.LibLog;

import java.io.IOException;

/**
 * Packet backed by a ConstrainedBuffer of strings; exists() is always true and size() counts
 * buffered entries, not bytes.
 */
public class ConstraintBufferPacket implements Packet {

	private static final String TAG = ConstraintBufferPacket.class.getSimpleName();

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
		// Joins entries with commas and no trailing comma: the comma goes before every entry but
		// the first one read. An entry that fails to read is logged and skipped.
		while (index < constrainedBuffer.size()) {
			try {
				String entry = constrainedBuffer.get(index++);
				messagesData.append((messagesData.length() > 0 ? "," : "") + entry);
			} catch (IOException | ClassNotFoundException e) {
				LibLog.w(TAG, "Failed to read buffered entry " + (index - 1), e);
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
