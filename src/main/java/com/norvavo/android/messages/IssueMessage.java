/*
 * Message in group ISSUE that adds typed file attachments and a rating to what Message carries.
 * The type must appear in Protocol.MC.TYPES, and attachments are kept in insertion order as pairs
 * of type and file.
 */
package com.norvavo.android.messages;

import android.util.Pair;

import com.norvavo.android.util.Common;
import com.norvavo.android.util.Protocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IssueMessage extends Message {

	private List<Pair<String, File>> attachments;
	/**
	 * Starts at 1; setRating accepts any int.
	 */
	private int rating = 1;

	public IssueMessage(String type) {
		super(type);

		if (!Common.contains(Protocol.MC.TYPES, type)) {
			throw new IllegalArgumentException("Invalid issue type");
		}

		attachments = new ArrayList<Pair<String, File>>();
	}

	@Override
	public String getGroup() {
		return "ISSUE";
	}

	public void addAttachment(String attachmentType, File attachment) {
		attachments.add(Pair.create(attachmentType, attachment));
	}

	public int getAttachmentCount() {
		return attachments.size();
	}

	/**
	 * Read-only view over the live list, so attachments added later show through it.
	 */
	public List<Pair<String, File>> getAttachments() {
		return Collections.unmodifiableList(attachments);
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}
}
