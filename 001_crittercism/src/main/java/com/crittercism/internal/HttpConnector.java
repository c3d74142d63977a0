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
}
