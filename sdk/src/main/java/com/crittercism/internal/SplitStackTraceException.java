/*
 * Exception for script errors whose stack text arrives as one string. It splits the text into
 * lines once, and its printStackTrace methods print those lines instead of a Java stack trace.
 */
package com.crittercism.internal;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class SplitStackTraceException
  extends JavaScriptException
{
  private static final long serialVersionUID = -5983887553268578751L;
  public String[] stackLines = null;
  
  public SplitStackTraceException(String errorName, String message, String stack)
  {
    super(errorName, message, stack);
    // stack must not be null. It is split on CRLF only: "a\r\nb" gives two lines, while "a\nb"
    // stays one.
    stackLines = stack.split("\\r\\n");
  }
  
  @Override
  public final void printStackTrace(PrintStream stream)
  {
    // Each line is followed by "\n", so "a\r\nb" prints as "a\nb\n".
    for (String line : stackLines)
    {
      stream.append(line);
      stream.append("\n");
    }
  }
  
  @Override
  public final void printStackTrace(PrintWriter writer)
  {
    for (String line : stackLines)
    {
      writer.append(line);
      writer.append("\n");
    }
  }
}
