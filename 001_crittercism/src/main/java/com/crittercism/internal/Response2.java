package com.crittercism.internal;

public final class Response2
{
  public byte[] body;
  public Exception error;
  public int statusCode;
  
  public Response2(int paramInt, byte[] paramArrayOfByte)
  {
    statusCode = paramInt;
    body = paramArrayOfByte;
  }
  
  /**
   * A failed request has status -1 and a null body.
   */
  public Response2(Exception paramException)
  {
    statusCode = -1;
    error = paramException;
  }
}
