package com.crittercism.internal;

/**
 * Turns a logger level (a LogLevelMap case, 1 SILENT to 6 VERBOSE) into a priority: 100 per step
 * above SILENT, so DEBUG is 400 and VERBOSE 500.
 */
public final class LogConfig
{
  private LogConfig() {}

  public static int priority(int level)
  {
    return Math.max(0, level - Logger.SILENT) * 100;
  }
}
