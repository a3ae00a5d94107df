/*
 * Message in group LOG that adds a tag and a level to the Message payload. Only the types DEBUG
 * and METHOD are accepted, and the level must appear in Protocol.MC.LEVELS.
 */
package com.norvavo.android.messages;

import com.norvavo.android.common.Tree;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.Protocol;

	public class LogMessage extends Message {
	
		private String tag, level;
	
		@Override
		public String getGroup() {
			return "LOG";
		}
	
		public String getTag() {
			return tag;
		}
	
		public void setTag(String tag) {
			this.tag = tag;
		}
	
		public String getLevel() {
			return level;
		}
	
		public void setLevel(String level) {
			if (!Common.contains(Protocol.MC.LEVELS, level)) {
				throw new IllegalArgumentException("Invalid log message level");
			}
			this.level = level;
		}
	
		public LogMessage(String type) {
			super(type);
			// Runs after super(type), so a null type fails with an exception in one call or the
			// other.
			if (!type.equals("DEBUG") && !type.equals("METHOD")) {
				throw new IllegalArgumentException("Invalid log message type");
			}
		}
	
		@Override
		public Tree asDataTree() {
			// Tag and level are written as they stand, null if their setters were never called.
			Tree data = super.asDataTree();
			data.setValue("tag", tag);
			data.setValue("level", level);
			return data;
		}
	}
