package com.crittercism.internal;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;

/**
 * Base for builders that turn collected items into one HttpRequest.
 */
public abstract class RequestBuilder {
    public SessionState config;
    public HashMap headers;

    public RequestBuilder(SessionState config) {
        this.config = config;
        // Default headers come from the session state at construction; each build implementation
        // decides whether to send them.
        this.headers = (HashMap) HttpRequest.defaultHeaders(config);
    }

    /**
     * Builds an HttpRequest for the given collected items.
     *
     * @param config endpoint configuration supplying the base URL
     * @param identifiables the collected items to build the request for
     * @return the request to submit
     * @throws MalformedURLException if the request URL cannot be built
     */
    public abstract HttpRequest build(EndpointConfig config, List<? extends Identifiable> identifiables) throws MalformedURLException;
}
