package com.norvavo.android.messages;

import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.common.Tree;

/**
 * A message with a type, a text and optional debug information; subclasses add their own
 * data on top of asDataTree().
 */
public abstract class Message extends BaseMessage {

	private final String type;
	private String message;
	private DebugInfo debugInfo;

	/**
	 * The type is not checked here; subclasses validate it.
	 */
	public Message(String type) {
		this.type = type;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDebugInfo(DebugInfo debugInfo) {
		this.debugInfo = debugInfo;
	}

	/**
	 * Returns {"type", "message", "debug_info"}; debug_info is left out when not set.
	 */
	@Override
	public Tree asDataTree() {
		Tree data = new Tree();
		data.setValue("type", type);
		// Always set, even when setMessage was never called and message is null.
		data.setValue("message", message);
		if (debugInfo != null) {
			data.attachTree("debug_info", debugInfo.toTree());
		}
		return data;
	}
}
