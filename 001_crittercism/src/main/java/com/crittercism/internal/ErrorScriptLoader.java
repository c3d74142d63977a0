package com.crittercism.internal;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class ErrorScriptLoader
{
  public String errorScript;
  public com.crittercism.app.Agent agent;
  public SessionManager sessionManager;
  public EventStorage storage;
  
  public ErrorScriptLoader(com.crittercism.app.Agent parama, SessionManager paramSessionManager, Context paramContext)
  {
    agent = parama;
    sessionManager = paramSessionManager;
    storage = new EventStorage(paramContext);
    errorScript = loadErrorScript(paramContext);
  }
  
  /**
   * Reads the whole www/error.js asset. Any IOException, including a missing asset, is logged and
   * gives an empty string.
   */
  public final String loadErrorScript(Context paramContext)
  {
    try
    {
      InputStream localInputStream = null;
      try
      {
        localInputStream = paramContext.getAssets().open("www/error.js");
        return new String(FileUtils.readBytes(localInputStream));
      }
      finally
      {
        // The stream is closed even when reading fails. A failure on close also ends in the catch
        // below.
        if (localInputStream != null) {
          localInputStream.close();
        }
      }
    }
    catch (IOException localIOException)
    {
      Logger.logException(localIOException);
      return "";
    }
  }
}
