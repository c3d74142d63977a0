/*
 * On construction, loads the text of the asset "www/error.js". It keeps that text together with
 * the agent, the session manager and an EventStorage built from the same context.
 */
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
  
  public ErrorScriptLoader(com.crittercism.app.Agent agent, SessionManager sessionManager, Context context)
  {
    this.agent = agent;
    this.sessionManager = sessionManager;
    storage = new EventStorage(context);
    errorScript = loadErrorScript(context);
  }
  
  /**
   * Returns the whole asset decoded with the platform default charset. Any IOException, including
   * a missing asset, is logged and yields an empty string instead of an exception. The finally
   * block closes the stream on both paths.
   */
  public final String loadErrorScript(Context context)
  {
    try
    {
      InputStream in = null;
      try
      {
        in = context.getAssets().open("www/error.js");
        return new String(FileUtils.readBytes(in));
      }
      finally
      {
        if (in != null) {
          in.close();
        }
      }
    }
    catch (IOException e)
    {
      Logger.error(e);
      return "";
    }
  }
}
