/*
 * Sends one HttpRequest over HttpURLConnection and turns the outcome into an HttpResponse.
 * openConnection copies the request's URL, headers and method onto a connection with fixed
 * 2.5-second timeouts, and sets the given socket factory on HTTPS connections. execute writes the
 * body, reads the status and body, and always disconnects.
 */
package com.crittercism.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class HttpConnector
{
  /**
   * Passed to openConnection on each execute call; it is applied to HTTPS connections only.
   */
  public SSLSocketFactory sslSocketFactory;
  
  public static HttpURLConnection openConnection(SSLSocketFactory sslSocketFactory, HttpRequest request)
    throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection)request.url.openConnection();
    for (Map.Entry<String, String> header : request.headers.entrySet())
    {
      connection.addRequestProperty(header.getKey(), header.getValue());
    }
    // Both timeouts are 2500 ms: one for connecting and one for each read.
    connection.setConnectTimeout(2500);
    connection.setReadTimeout(2500);
    // Output is enabled only for an exact "POST".
    connection.setDoOutput("POST".equals(request.method));
    connection.setRequestMethod(request.method);
    if ((connection instanceof HttpsURLConnection)) {
      ((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
    }
    return connection;
  }

  /**
   * Sends the request and reads the answer: the body of a 2xx from the input stream, any other
   * from the error stream. Every failure becomes an HttpResponse with status -1.
   */
  public final HttpResponse execute(HttpRequest request)
  {
    HttpURLConnection connection = null;
    try
    {
      connection = openConnection(sslSocketFactory, request);
      if ("POST".equalsIgnoreCase(request.method)) {
        connection.getOutputStream().write(request.body);
      }
      int status = connection.getResponseCode();
      byte[] body;
      // For example, 204 reads the input stream, while 404 or 500 reads the error stream; the
      // status is returned unchanged.
      if ((status >= 200) && (status < 300)) {
        body = FileUtils.readBytes(connection.getInputStream());
      } else {
        body = FileUtils.readBytes(connection.getErrorStream());
      }
      return new HttpResponse(status, body);
    }
    catch (Exception e)
    {
      // The exception is kept in the response's error field, and the body stays null.
      return new HttpResponse(e);
    }
    finally
    {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
