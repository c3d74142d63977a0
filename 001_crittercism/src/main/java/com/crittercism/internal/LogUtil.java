package com.crittercism.internal;

public final class LogUtil
{
  /**
   * String concatenation turns a null second argument into "null".
   */
  public static void logWithPrefix(String paramString1, String paramString2)
  {
    Logger.info(paramString1 + paramString2);
  }
}
