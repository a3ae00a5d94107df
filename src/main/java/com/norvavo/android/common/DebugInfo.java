/*
 * Records where something happened: file, line, function and stack trace text. Instances come from
 * a bare stack-trace string, from a StackTraceElement array whose first element is taken as the
 * top frame, or from a Throwable whose nested causes are merged into one text. toTree exposes the
 * four values as a Tree, and the Parcelable methods write and read them in a fixed order.
 */
package com.norvavo.android.common;

import android.os.Parcel;
import android.os.Parcelable;

public class DebugInfo implements Parcelable {

	private String stacktrace = "";
	private String file = "";
	private int line = 0;
	private String function = "";

	public static final Parcelable.Creator<DebugInfo> CREATOR = new Parcelable.Creator<DebugInfo>() {
		public DebugInfo[] newArray(int size) {
			return new DebugInfo[size];
		}

		public DebugInfo createFromParcel(Parcel in) {
			return new DebugInfo(in);
		}
	};

	public DebugInfo() {
	}

	public DebugInfo(Parcel src) {
		readFromParcel(src);
	}

	public DebugInfo(String file) {
		this.file = file;
	}

	public DebugInfo(String file, int line) {
		this.file = file;
		this.line = line;
	}

	public DebugInfo(String file, int line, String function) {
		this.file = file;
		this.line = line;
		this.function = function;
	}

	public DebugInfo(String file, int line, String function, String stacktrace) {
		this.file = file;
		this.line = line;
		this.function = function;
		this.stacktrace = stacktrace;
	}

	public String getStacktrace() {
		return this.stacktrace;
	}

	public String getFile() {
		return this.file;
	}

	public int getLine() {
		return this.line;
	}
	
	public String getFunction() {
		return this.function;
	}

	public Tree toTree() {
		Tree di = new Tree();

		di.setValue("stacktrace", this.stacktrace);
		di.setValue("file", this.file);
		di.setValue("line", this.line);
		di.setValue("function", this.function);

		return di;
	}

	/**
	 * Sets only the stack trace; file and function stay empty and line stays 0.
	 */
	public static DebugInfo fromStacktrace(final String stacktrace) {
		DebugInfo di = new DebugInfo();
		di.stacktrace = stacktrace;
		return di;
	}

	/**
	 * A null array returns null, and an empty array gives the stack trace text "(empty)".
	 * Otherwise element 0 supplies the file, the line and the "Class.method" function.
	 */
	public static DebugInfo fromStacktrace(
			final StackTraceElement[] stacktrace) {
		DebugInfo info;
		if (stacktrace == null) {
			info = null;
		} else if (stacktrace.length == 0) {
			info = DebugInfo.fromStacktrace("(empty)");
		} else {
			StackTraceElement tip = stacktrace[0];
			String file = tip.getFileName();
			int line = tip.getLineNumber();
			String function = tip.getClassName() + "." + tip.getMethodName();
			info = new DebugInfo(file, line, function, stacktraceToString(stacktrace));
		}

		return info;
	}

	public static DebugInfo fromThrowable(final Throwable ex) {

		/*
		 * Details from the top of stack
		 */
		final StackTraceElement tip = ex.getStackTrace()[0];
		String file = tip.getFileName();
		int line = tip.getLineNumber();
		String function = tip.getClassName() + "." + tip.getMethodName();

		/*
		 * Full stacktrace with nested exceptions
		 */
		StringBuilder stacktrace = new StringBuilder();
		Throwable cause = ex.getCause();
		// Walks the outer frames. When a frame equals the top frame of the current cause, a "---
		// caused by" line is inserted and the walk moves on to that cause's own cause. For
		// example, frames A, B, C with a cause whose top frame is B give lines A, the marker, B,
		// C.
		for (StackTraceElement ste : ex.getStackTrace()) {
			// Proceed to the next cause if applicable
			if (cause != null) {
				StackTraceElement causeTip = cause.getStackTrace()[0];
				// If we reached the top of the cause's stack, mark where it
				// starts and move on to its own cause
				if (ste.equals(causeTip)) {
					stacktrace.append("--- caused by "
							+ cause.getClass().getName() + " ("
							+ cause.getMessage() + ")\n");
					cause = cause.getCause();
				}
			}

			stacktrace.append(stacktraceElementToString(ste));
		}

		// Causes thrown in deeper methods have their top frame outside the outer trace: they
		// follow it, each with its own frames
		while (cause != null) {
			stacktrace.append("--- caused by "
					+ cause.getClass().getName() + " ("
					+ cause.getMessage() + ")\n");
			stacktrace.append(stacktraceToString(cause.getStackTrace()));
			cause = cause.getCause();
		}

		return new DebugInfo(file, line, function, stacktrace.toString());
	}

	/**
	 * Returns null for a null array; otherwise each frame becomes one line of the form
	 * "Class.method (File.java:42)\n".
	 */
	private static String stacktraceToString(final StackTraceElement[] stacktrace) {
		String s;
		if (stacktrace == null) {
			s = null;
		} else {
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement ste : stacktrace) {
				sb.append(stacktraceElementToString(ste));
			}
			s = sb.toString();
		}
		return s;
	}

	private static String stacktraceElementToString(
			final StackTraceElement ste) {
		String method = ste.getClassName() + "." + ste.getMethodName();
		// getFileName can be null and then prints as "null"; getLineNumber is negative when the
		// line is unknown.
		String location = " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")";
		return method + location + "\n";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The order stacktrace, file, line, function must match readFromParcel.
		dest.writeString(this.stacktrace);
		dest.writeString(this.file);
		dest.writeInt(this.line);
		dest.writeString(this.function);
	}

	public final void readFromParcel(final Parcel src) {
		this.stacktrace = src.readString();
		this.file = src.readString();
		this.line = src.readInt();
		this.function = src.readString();
	}

}
