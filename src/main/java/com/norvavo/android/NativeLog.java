package com.norvavo.android;

import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.util.Common;

public class NativeLog {
	
	// This is the native entry point for native log messages. Do not rename (or use obfuscator).
    public static void nativeLog(String level, String file, int line, String method, String tag, String message, String stacktrace) {
    	// The native side supplies the file, line and method directly, so no Java stack capture is
    	// needed here.
    	DebugInfo debugInfo = new DebugInfo(file, line, method, stacktrace);
        AbstractClient client = Applause.getClient();
        if (client != null) {
        	client.putLog(Common.getCurrentTimestamp(), "DEBUG", level, message, tag, debugInfo);
		}
    }
    
	// This is the native entry point for native crash messages. Do NOT rename (or use obfuscator).
    public static void nativeCrash(String uncaughtException, String message, String stacktrace) {
    	// The crash is recorded as a "PROBLEM" issue. The exception name argument is not included
    	// in the report.
    	DebugInfo debugInfo = DebugInfo.fromStacktrace(stacktrace);
        AbstractClient client = Applause.getClient();
        // Native messages that arrive before a client exists are dropped.
        if (client != null) {
        	client.putIssue(Common.getCurrentTimestamp(), "PROBLEM", message, debugInfo);
        }
    }

}
