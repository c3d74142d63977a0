/*
 * Receives trace messages, optionally tagged with a begin, end or fail phase, and also exceptions.
 */
package com.crittercism.internal;

import org.jetbrains.annotations.NotNull;

public interface TraceListener
{
  void log(@NotNull String message);
  
  void log(@NotNull String message, @NotNull Phase phase);
  
  void log(@NotNull Exception exception);
  
  enum Phase
  {
    BEGIN,
    END,
    FAIL
  }
}
