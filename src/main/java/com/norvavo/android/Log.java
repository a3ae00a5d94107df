package com.norvavo.android;

import com.norvavo.android.common.ConditionFilters;
import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.config.ClientConfig;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.session.AbstractSession;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper over android log interface implementation.
 */
public final class Log {
    public static final String APPLAUSE_ERROR = "ERROR";
    public static final String APPLAUSE_FATAL = "FATAL";
    public static final String APPLAUSE_WARNING = "WARNING";
    public static final String APPLAUSE_INFO = "INFO";
    public static final String APPLAUSE_VERBOSE = "VERBOSE";

    private Log() {
        // Only accessible as static.
    }

    /**
     * From the android documentation: Priority constant for the println method
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;
    
    /**
     * From the android documentation: Priority constant for the println method
     */
    public static final int DEBUG = android.util.Log.DEBUG;
    
    /**
     * From the android documentation: Priority constant for the println method
     */
    public static final int INFO = android.util.Log.INFO;
    
    /**
     * From the android documentation: Priority constant for the println method
     */
    public static final int WARN = android.util.Log.WARN;
    
    /**
     * From the android documentation: Priority constant for the println method
     */
    public static final int ERROR = android.util.Log.ERROR;
    
    /**
     * From the android documentation: Priority constant for the println method
     */
    public static final int ASSERT = android.util.Log.ASSERT;
    
    /**
     * This prefix decides which stack frames count as library-internal and get stripped from
     * reported traces.
     */
    static final String APPLAUSE_PACKAGE_NAME = "com.norvavo.android";

    /**
     * @see android.util.Log#v(String, String)
     * @param tag tag
     * @param msg message
     * @param tr throwable to log
     * @return log result
     */
    public static int v(String tag, String msg, Throwable tr) {
        log(APPLAUSE_VERBOSE, tag, msg, tr);
        return android.util.Log.v(tag, msg, tr);
    }
    
    /**
     * @see android.util.Log#v(String, String)
     * @param tag tag
     * @param msg message
     * @return log result
     */
    public static int v(String tag, String msg) {
        log(APPLAUSE_VERBOSE, tag, msg);
        return android.util.Log.v(tag, msg);
    }
    
    /**
     * @see android.util.Log#d(String, String)
     * @param tag tag
     * @param msg message
     * @param tr throwable to log
     * @return log result
     */
    public static int d(String tag, String msg, Throwable tr) {
        log(APPLAUSE_VERBOSE, tag, msg, tr);
        return android.util.Log.d(tag, msg, tr);
    }
    
    /**
     * @see android.util.Log#d(String, String)
     * @param tag tag
     * @param msg message
     * @return log result
     */
    public static int d(String tag, String msg) {
        log(APPLAUSE_VERBOSE, tag, msg);
        return android.util.Log.d(tag, msg);
    }
    
    /**
     * @see android.util.Log#i(String, String)
     * @param tag tag
     * @param msg message
     * @param tr throwable to log
     * @return log result
     */
    public static int i(String tag, String msg, Throwable tr) {
        log(APPLAUSE_INFO, tag, msg, tr);
        return android.util.Log.i(tag, msg, tr);
    }
    
    /**
     * @see android.util.Log#i(String, String)
     * @param tag tag
     * @param msg message
     * @return log result
     */
    public static int i(String tag, String msg) {
        log(APPLAUSE_INFO, tag, msg);
        return android.util.Log.i(tag, msg);
    }
    
    /**
     * @see android.util.Log#w(String, String)
     * @param tag tag
     * @param msg message
     * @param tr throwable to log
     * @return log result
     */
    public static int w(String tag, String msg, Throwable tr) {
        // Unlike the other throwable overloads, this one sends a single entry built from the
        // throwable's debug info, with msg as its text.
        log(APPLAUSE_WARNING, tag, msg, tr == null ? null : DebugInfo.fromThrowable(tr));
        return android.util.Log.w(tag, msg, tr);
    }
    
    /**
     * @see android.util.Log#w(String, String)
     * @param tag tag
     * @param msg message
     * @return log result
     */
    public static int w(String tag, String msg) {
        log(APPLAUSE_WARNING, tag, msg);
        return android.util.Log.w(tag, msg);
    }
    
    /**
     * @see android.util.Log#w(String, Throwable)
     * @param tag tag
     * @param tr exception
     * @return log result
     */
    public static int w(String tag, Throwable tr) {
        log(APPLAUSE_WARNING, tag, null, tr);
        return android.util.Log.w(tag, tr);
    }
    
    /**
     * @see android.util.Log#e(String, String)
     * @param tag tag
     * @param msg message
     * @param tr throwable to log
     * @return log result
     */
    public static int e(String tag, String msg, Throwable tr) {
        log(APPLAUSE_ERROR, tag, msg, tr);
        return android.util.Log.e(tag, msg, tr);
    }
    
    /**
     * @see android.util.Log#e(String, String)
     * @param tag tag
     * @param msg message
     * @return log result
     */
    public static int e(String tag, String msg) {
        log(APPLAUSE_ERROR, tag, msg);
        return android.util.Log.e(tag, msg);
    }
    
    /**
     * @see android.util.Log#e(String, Throwable)
     * @param tag tag
     * @param tr exception
     * @return log result
     */
    public static int e(String tag, Throwable tr) {
        log(APPLAUSE_ERROR, tag, null, tr);
        return android.util.Log.println(ERROR, tag, android.util.Log.getStackTraceString(tr));
    }
    
    /**
     * @see android.util.Log#wtf(String, String)
     * @param tag tag
     * @param msg message
     * @param tr throwable to log
     * @return log result
     */
    public static int wtf(String tag, String msg, Throwable tr) {
        log(APPLAUSE_FATAL, tag, msg, tr);
        return android.util.Log.e(tag, msg, tr);
    }

    /**
     * @see android.util.Log#wtf(String, String)
     * @param tag tag
     * @param msg message
     * @return log result
     */
    public static int wtf(String tag, String msg) {
        log(APPLAUSE_FATAL, tag, msg);
        return android.util.Log.e(tag, msg);
    }

    /**
     * @see android.util.Log#wtf(String, Throwable)
     * @param tag tag
     * @param tr exception
     * @return log result
     */
    public static int wtf(String tag, Throwable tr) {
        log(APPLAUSE_FATAL, tag, null, tr);
        // The throwable's message is passed as the Android log text, so tr must be non-null here.
        return android.util.Log.e(tag, tr.getMessage(), tr);
    }

    /**
     * @see android.util.Log#println(int, String, String)
     * @param priority log priority
     * @param tag tag
     * @param msg message
     * @return number of bytes of tag and message, 0 if nothing was logged
     */
    public static int println(int priority, String tag, String msg) {
        // When Applause is disabled, nothing is sent to the Android log either, and 0 is returned.
        if (ClientConfig.get().isApplauseDisabled()) {
            return 0;
        }
        
        // Map log levels.
        String applauseLevel = mapLogLevelToString(priority);
        
        if (applauseLevel == null) {
            return 0;
        }
        
        // The size stays 0 if either sink throws IllegalStateException. Only that exception type
        // is caught; others still propagate.
        int size = 0;
        try {
            // Send first with Applause, then with Android. Use a try/catch so that
            // a failure during logging does not crash the application.
            log(applauseLevel, tag, msg);
            android.util.Log.println(priority, tag, msg);
            
            // The count covers the tag and message bytes only, not the value returned by Android's
            // println.
            size += Strings.countBytes(tag) + Strings.countBytes(msg);
        } catch (IllegalStateException ex) {
            // Ignoring the error, since logging must not crash the application just because
            // it cannot be logged somewhere.
        }
        
        return size;
    }
    
    /**
     * @see android.util.Log#isLoggable(String, int)
     * @param tag tag
     * @param level android log level
     * @return true if the level is at least the session's minimum log level
     */
    public static boolean isLoggable(String tag, int level) {
        if (ClientConfig.get().isApplauseDisabled()) {
            return false;
        }
        
        AbstractClient client = Applause.getClient();
        if (client == null) {
            return false;
        }
        
        AbstractSession session = client.getActiveSession();
        
        if (session == null) {
            return false;
        }
        
        // Map log levels.
        String logLevel = mapLogLevelToString(level);
        
        if (logLevel == null) {
            return false;
        }

        ConditionFilters conditionFilters = session.getConfiguration();

        if (conditionFilters == null) {
            return false;
        }
        
        // This compares the mapped level against the minimum configured for the active session.
        // Without a client, a session or a configuration, the answer is false.
        return ConditionFilters.isLevelAtLeast(logLevel, conditionFilters.getMinLogLevel());
    }
    
    /**
     * @see android.util.Log#getStackTraceString(Throwable)
     * @param tr throwable
     * @return the stack trace, or null if tr is null
     */
    public static String getStackTraceString(Throwable tr) {
        // A null throwable returns null rather than an empty string.
        if (tr == null) {
            return null;
        }

        final DebugInfo debugInfo = DebugInfo.fromThrowable(tr);
        
        return debugInfo.getStacktrace();
    }

    /**
     * Android DEBUG and VERBOSE both map to the VERBOSE level. Any priority outside the six
     * constants returns null, and callers treat null as "do not log".
     */
    private static String mapLogLevelToString(int level) {
        switch (level) {
            case ERROR:
                return APPLAUSE_ERROR;
            case ASSERT:
                return APPLAUSE_FATAL;
            case WARN:
                return APPLAUSE_WARNING;
            case INFO:
                return APPLAUSE_INFO;
            case DEBUG:
                return APPLAUSE_VERBOSE;
            case VERBOSE:
                return APPLAUSE_VERBOSE;
            default:
                // Ignore other levels.
                return null;
        }
    }
    
    /**
     * The message is sent as its own entry only when it is non-empty. A second entry of the form
     * "ClassName: message" follows unless the throwable is null, carrying the throwable's stack
     * trace, so one call can produce two entries.
     */
    private static boolean log(String logLevel, String tag, String message, Throwable throwable) {
        if (ClientConfig.get().isApplauseDisabled()) {
            return false;
        }
        
        if ((message != null) && (message.length() > 0)) {
            log(logLevel, tag, message);
        }

        if (throwable != null) {
            final String issueText = throwable.getClass().getName() + ": " + throwable.getMessage();
            log(logLevel, tag, issueText, DebugInfo.fromThrowable(throwable));
        }
        
        return true;
    }

    public static void log(String logLevel, String tag, String message) {
        if (ClientConfig.get().isApplauseDisabled()) {
            return;
        }
        
        // All internal Applause library stack trace elements at the top of the
        // stack are discarded, so the trace starts at the calling code.
        final List<StackTraceElement> stacktrace = new ArrayList<StackTraceElement>();

        // A new Throwable is built here only to capture the current call stack.
        for (StackTraceElement ste : new Throwable().getStackTrace()) {
            stacktrace.add(ste);
        }
        
        // Leading frames whose class name starts with the library package are dropped, so the
        // reported trace begins at the caller's code. If every frame belongs to the library, the
        // trace ends up empty.
        while (!stacktrace.isEmpty() && stacktrace.get(0).getClassName().startsWith(APPLAUSE_PACKAGE_NAME)) {
            stacktrace.remove(0);
        }
        
        final DebugInfo debugInfo;
        final StackTraceElement[] st = new StackTraceElement[stacktrace.size()];
        debugInfo = DebugInfo.fromStacktrace(stacktrace.toArray(st));
        
        log(logLevel, tag, message, debugInfo);
    }

    /**
     * This call is silently dropped while no client exists, for example before startNewSession or
     * when Applause is disabled, and once the client has finished (e.g. after a refused login) and
     * has no session left. The log type is always "DEBUG"; the level is carried separately.
     */
    public static void log(String logLevel, String tag, String message, DebugInfo debugInfo) {
        if (Applause.getClient() != null) {
            try {
                Applause.getClient().putLog(Common.getCurrentTimestamp(), "DEBUG", logLevel, message, tag, debugInfo);
            } catch (IllegalStateException ex) {
                // No active session: logging must not crash the application.
            }
        }
    }
}
