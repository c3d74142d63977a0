package com.crittercism.internal;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The hosts the request builders send to. None is built in: the start fills them from the
 * settings, and the deployment lookup fills tenantUrl and authUrl.
 */
public final class EndpointConfig {
    // Tenant event host (the deployment's eventproxy); its uploads carry a bearer token.
    public URL tenantUrl;
    // Generic event host; its uploads carry no token.
    public URL baseUrl;
    // Token exchange URL (the deployment's uem_token_exchange).
    public URL authUrl;
    // Host of the deployment lookup.
    public URL deploymentLookupUrl;

    public EndpointConfig() {
    }

    /**
     * Throws for null and for a string that is not a URL.
     */
    public static URL parseUrl(final String url) throws EndpointException {
        if (url == null) {
            throw new EndpointException("no url");
        }
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new EndpointException(e.getMessage());
        }
    }

    public static final class EndpointException extends Exception {
        public EndpointException(final String message) {
            super(message);
        }
    }
}
