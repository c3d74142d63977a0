package com.crittercism.app;

import okhttp3.OkHttpClient;

/**
 * Adds network monitoring to an HTTP client.
 */
public abstract class NetworkInstrumentation {
    protected NetworkInstrumentation() {
    }

    /** Returns a client that reports its calls; the given client is not changed. */
    public abstract OkHttpClient instrument(OkHttpClient client);
}
