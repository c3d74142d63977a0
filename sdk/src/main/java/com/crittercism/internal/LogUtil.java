/*
 * Logs the prefix joined to the value at info level; a null value prints as "null".
 */
package com.crittercism.internal;

public final class LogUtil
{
  public static void logWithPrefix(String prefix, String value)
  {
    Logger.info(prefix + value);
  }
}
