package com.norvavo.android.util;

import android.util.Log;

import com.norvavo.android.config.ClientConfig;

/** A class of static utility functions to log from the client. */
public final class LibLog {

  /** Don't instantiate. */
  private LibLog() {
  }

  /**
   * Log at VERBOSE level.
   *
   * @param tag Used to identify the source of a log message. It usually identifies the class or
   *          activity where the log call occurs.
   * @param msg The message you would like logged.
   * @param tr An exception to log
   */
  public static void v(String tag, String msg, Throwable tr) {
    // Every method checks the client setting at call time, so toggling it takes effect on the next
    // call.
    if (!ClientConfig.get().isClientLoggingEnabled()) {
      return;
    }
    Log.v(tag, msg, tr);
  }

  /**
   * Log at VERBOSE level.
   *
   * @param tag Used to identify the source of a log message. It usually identifies the class or
   *          activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  public static void v(String tag, String msg) {
    if (!ClientConfig.get().isClientLoggingEnabled()) {
      return;
    }
    Log.v(tag, msg);
  }

  /**
   * Log at DEBUG level.
   *
   * @param tag Used to identify the source of a log message. It usually identifies the class or
   *          activity where the log call occurs.
   * @param msg The message you would like logged.
   * @param tr An exception to log
   */
  public static void d(String tag, String msg, Throwable tr) {
    if (!ClientConfig.get().isClientLoggingEnabled()) {
      return;
    }
    Log.d(tag, msg, tr);
  }

  /**
   * Log at DEBUG level.
   *
   * @param tag Used to identify the source of a log message. It usually identifies the class or
   *          activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  public static void d(String tag, String msg) {
    if (!ClientConfig.get().isClientLoggingEnabled()) {
      return;
    }
    Log.d(tag, msg);
  }

  /**
   * Log at INFO level.
   *
   * @param tag Used to identify the source of a log message. It usually identifies the class or
   *          activity where the log call occurs.
   * @param msg The message you would like logged.
   * @param tr An exception to log
   */
  public static void i(String tag, String msg, Throwable tr) {
    if (!ClientConfig.get().isClientLoggingEnabled()) {
      return;
    }
    Log.i(tag, msg, tr);
  }

  /**
   * Log at INFO level.
   *
   * @param tag Used to identify the source of a log message. It usually identifies the class or
   *          activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  public static void i(String tag, String msg) {
    if (!ClientConfig.get().isClientLoggingEnabled()) {
      return;
    }
    Log.i(tag, msg);
  }

  /** Log at WARNING level. */
  public static void w(String tag, String msg, Throwable tr) {
    if (!ClientConfig.get().isClientLoggingEnabled()) {
      return;
    }
    Log.w(tag, msg, tr);
  }

  /** Log at WARNING level. */
  public static void w(String tag, String msg) {
    if (!ClientConfig.get().isClientLoggingEnabled()) {
      return;
    }
    Log.w(tag, msg);
  }

  /** Log at ERROR level. */
  public static void e(String tag, String msg, Throwable tr) {
    if (!ClientConfig.get().isClientLoggingEnabled()) {
      return;
    }
    Log.e(tag, msg, tr);
  }

  /** Log at ERROR level. */
  public static void e(String tag, String msg) {
    if (!ClientConfig.get().isClientLoggingEnabled()) {
      return;
    }
    Log.e(tag, msg);
  }
}
