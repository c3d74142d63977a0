package com.crittercism.internal;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Holds a script stack trace as text lines and prints those lines instead of Java frames.
 */
public final class SplitStackTraceException
  extends JavaScriptException
{
  private static final long serialVersionUID = -5983887553268578751L;
  public String[] stackLines = null;
  
  public SplitStackTraceException(String paramString1, String paramString2, String paramString3)
  {
    super(paramString1, paramString2, paramString3);
    // Splits on CRLF only; a trace with bare newlines stays one line. A null trace throws here.
    stackLines = paramString3.split("\\r\\n");
  }
  
  @Override
  public final void printStackTrace(PrintStream paramPrintStream)
  {
    // Each stored line is written followed by "\n".
    for (String str2 : stackLines)
    {
      paramPrintStream.append(str2);
      paramPrintStream.append("\n");
    }
  }
  
  @Override
  public final void printStackTrace(PrintWriter paramPrintWriter)
  {
    for (String str2 : stackLines)
    {
      paramPrintWriter.append(str2);
      paramPrintWriter.append("\n");
    }
  }
}
