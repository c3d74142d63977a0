package com.crittercism.internal;

/**
 * Reports an uncaught exception through the subclass, then always passes the same thread and
 * throwable to the handler it replaced. That handler is called even when reporting throws.
 */
public abstract class CrashReportingHandler
  implements Thread.UncaughtExceptionHandler
{
  public Thread.UncaughtExceptionHandler defaultHandler;
  
  public CrashReportingHandler(Thread.UncaughtExceptionHandler previousHandler)
  {
    defaultHandler = previousHandler;
  }
  
  // Sends the crash; implemented by the subclass that holds the reporter
  protected abstract void reportCrash(Throwable throwable);
  
  @Override
  public final void uncaughtException(Thread thread, Throwable throwable)
  {
    try
    {
      reportCrash(throwable);
    }
    catch (Exception e)
    {
      // Only Exception is caught here; the previous handler runs from the finally block in every
      // case.
      Logger.error("Unable to send crash", e);
    }
    finally
    {
      if (defaultHandler != null) {
        defaultHandler.uncaughtException(thread, throwable);
      }
    }
  }
}
