/*
 * Filters and prints the SDK's log messages. Each public method pairs one Logger level with the
 * matching android.util.Log priority and passes both to print. print drops the message when
 * currentLevel is below that level and otherwise adds any throwable's stack trace under the text.
 */
package com.crittercism.internal;

import android.util.Log;

/**
 * The SDK's one logger. Every message goes to android.util.Log under one tag, and is printed only
 * when the current level (a LogLevelMap case: 1 SILENT, 2 ERROR, 3 WARNING, 4 INFO, 5 DEBUG,
 * 6 VERBOSE) is at least the message's level.
 */
public final class Logger
{
  public static final String TAG = "CrashSDK";
  public static final int SILENT = 1;
  public static final int ERROR = 2;
  public static final int WARNING = 3;
  public static final int INFO = 4;
  public static final int DEBUG = 5;
  public static final int VERBOSE = 6;

  /**
   * Volatile so a level set on one thread applies to logging on all others. The default WARNING
   * lets only error and warn through. SILENT (1) blocks everything, since every message level is
   * at least 2.
   */
  public static volatile int currentLevel = WARNING;

  private Logger() {}

  private static void print(int level, int priority, String message, Throwable t)
  {
    // For example, with currentLevel WARNING (3), a debug call (level 5) gives 3 < 5, so nothing
    // is printed.
    if (currentLevel < level) {
      return;
    }
    if (t != null) {
      // With no message, only the stack trace is printed, with no blank first line.
      message = (message == null ? "" : message + "\n") + Log.getStackTraceString(t);
    }
    Log.println(priority, TAG, String.valueOf(message));
  }

  public static void error(String message) { print(ERROR, Log.ERROR, message, null); }
  public static void error(Throwable t) { print(ERROR, Log.ERROR, null, t); }
  public static void error(String message, Throwable t) { print(ERROR, Log.ERROR, message, t); }

  public static void warn(String message) { print(WARNING, Log.WARN, message, null); }
  public static void warn(Throwable t) { print(WARNING, Log.WARN, null, t); }

  public static void info(String message) { print(INFO, Log.INFO, message, null); }
  public static void info(Throwable t) { print(INFO, Log.INFO, null, t); }
  public static void info(String message, Throwable t) { print(INFO, Log.INFO, message, t); }

  public static void debug(String message) { print(DEBUG, Log.DEBUG, message, null); }
  public static void debug(String message, Throwable t) { print(DEBUG, Log.DEBUG, message, t); }

  public static void verbose(String message) { print(VERBOSE, Log.VERBOSE, message, null); }
  public static void verbose(Throwable t) { print(VERBOSE, Log.VERBOSE, null, t); }
}
