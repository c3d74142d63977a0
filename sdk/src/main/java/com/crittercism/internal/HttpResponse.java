/*
 * Result of one HTTP call: either a status and body, or the exception that stopped it, with status
 * -1 and a null body.
 */
package com.crittercism.internal;

public final class HttpResponse
{
  public byte[] body;
  public Exception error;
  public int statusCode;
  
  public HttpResponse(int status, byte[] responseBody)
  {
    statusCode = status;
    body = responseBody;
  }
  
  public HttpResponse(Exception failure)
  {
    statusCode = -1;
    error = failure;
  }
}
