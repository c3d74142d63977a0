package com.crittercism.internal;

public abstract class CrashReportingHandler
  implements Thread.UncaughtExceptionHandler
{
  /**
   * May be null; then no handler is chained.
   */
  public Thread.UncaughtExceptionHandler defaultHandler;
  
  public CrashReportingHandler(Thread.UncaughtExceptionHandler paramUncaughtExceptionHandler)
  {
    defaultHandler = paramUncaughtExceptionHandler;
  }
  
  // Sends the crash; implemented by the subclass that holds the reporter
  protected abstract void reportCrash(Throwable paramThrowable);
  
  @Override
  public final void uncaughtException(Thread paramThread, Throwable paramThrowable)
  {
    try
    {
      reportCrash(paramThrowable);
    }
    catch (Exception localException)
    {
      Logger.error("Unable to send crash", localException);
    }
    finally
    {
      if (defaultHandler != null) {
        defaultHandler.uncaughtException(paramThread, paramThrowable);
      }
    }
  }
}
