/*
 * Base for messages that serialize into a tree holding the subclass's group, a timestamp taken at
 * construction unless replaced, and the subclass's payload under data.
 */
package com.norvavo.android.messages;

import com.norvavo.android.common.Tree;
import com.norvavo.android.util.Common;

	public abstract class BaseMessage {
	
		private double timestamp = Common.getCurrentTimestamp();
	
		public double getTimestamp() {
			return timestamp;
		}
	
		public void setTimestamp(double timestamp) {
			this.timestamp = timestamp;
		}
	
		public abstract String getGroup();
	
		public abstract Tree asDataTree();
	
		/**
		 * Final, so every message keeps this envelope and subclasses shape only the data subtree.
		 */
		public final Tree asTree() {
			Tree result = new Tree();
			result.setValue("group", getGroup());
			result.setValue("timestamp", timestamp);
	
			result.attachTree("data", asDataTree());
	
			return result;
		}
	}
