package com.crittercism.internal;

/**
 * One captured network call, as EndpointLogger records it and SessionManager dispatches it.
 */
public final class EndpointEvent {
    public String method;
    public String url;
    public long bytesSent;
    public long bytesReceived;
    public int statusCode;
    public long startTimeMillis;
    public long endTimeMillis;
    // A null cause gives the success status, the default for a call without an error.
    public ErrorStatus errorStatus = new ErrorStatus((Throwable) null);
    // latitude, longitude; null when no fix was known
    public double[] location;
    // set once SessionManager has dispatched the event
    public boolean dispatched = false;
    public int totalBytesSent;

    public EndpointEvent() {
    }

    public final String getUrl() {
        return url;
    }
}
