package com.crittercism.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class HttpConnector
{
  public SSLSocketFactory sslSocketFactory;
  
  /**
   * Returns an unconnected connection carrying the request headers, 2.5 s connect and read
   * timeouts and the method. Output is enabled only for POST.
   */
  public static HttpURLConnection openConnection(SSLSocketFactory paramSSLSocketFactory, HttpRequest paramHttpRequest)
    throws IOException
  {
    HttpURLConnection localHttpURLConnection = (HttpURLConnection)paramHttpRequest.url.openConnection();
    for (Object localObject : paramHttpRequest.headers.entrySet())
    {
      Map.Entry localEntry = (Map.Entry)localObject;
      localHttpURLConnection.addRequestProperty((String)localEntry.getKey(), (String)localEntry.getValue());
    }
    localHttpURLConnection.setConnectTimeout(2500);
    localHttpURLConnection.setReadTimeout(2500);
    localHttpURLConnection.setDoOutput("POST".equals(paramHttpRequest.method));
    localHttpURLConnection.setRequestMethod(paramHttpRequest.method);
    // The socket factory applies only to HTTPS; plain HTTP connections ignore it.
    if ((localHttpURLConnection instanceof HttpsURLConnection)) {
      ((HttpsURLConnection)localHttpURLConnection).setSSLSocketFactory(paramSSLSocketFactory);
    }
    return localHttpURLConnection;
  }

  /**
   * Sends the request and reads the answer: the body of a 2xx from the input stream, any other
   * from the error stream. Every failure becomes an HttpResponse with status -1.
   */
  public final HttpResponse execute(HttpRequest paramHttpRequest)
  {
    HttpURLConnection localHttpURLConnection = null;
    try
    {
      localHttpURLConnection = openConnection(sslSocketFactory, paramHttpRequest);
      if ("POST".equalsIgnoreCase(paramHttpRequest.method)) {
        localHttpURLConnection.getOutputStream().write(paramHttpRequest.body);
      }
      int i = localHttpURLConnection.getResponseCode();
      byte[] arrayOfByte;
      if ((i >= 200) && (i < 300)) {
        arrayOfByte = FileUtils.readBytes(localHttpURLConnection.getInputStream());
      } else {
        arrayOfByte = FileUtils.readBytes(localHttpURLConnection.getErrorStream());
      }
      return new HttpResponse(i, arrayOfByte);
    }
    catch (Exception localException)
    {
      return new HttpResponse(localException);
    }
    finally
    {
      if (localHttpURLConnection != null) {
        localHttpURLConnection.disconnect();
      }
    }
  }
}
