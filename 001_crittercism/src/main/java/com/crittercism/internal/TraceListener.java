package com.crittercism.internal;

import org.jetbrains.annotations.NotNull;

public abstract interface TraceListener
{
  public abstract void log(@NotNull String paramString);
  
  public abstract void log(@NotNull String paramString, @NotNull Phase paramPhase);
  
  public abstract void log(@NotNull Exception paramException);
  
  /**
   * Marks where a logged step stands: begun, ended, or failed.
   */
  public static enum Phase
  {
    BEGIN,
    END,
    FAIL;
    
    private Phase() {}
  }
}
