package com.crittercism.internal;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for builders that turn collected items into one HttpRequest.
 * Common params for every request. The device id is read once, when the builder is built.
 */
public abstract class RequestBuilder {
    public DeviceInfo config;
    public HashMap headers;
    // Second names of the same two members: the app info and its common params (= headers).
    protected Map<String, String> params;
    protected DeviceInfo appInfo;

    public RequestBuilder(DeviceInfo config) {
        this.config = config;
        // Default headers come from the session state at construction; each build implementation
        // decides whether to send them.
        this.headers = (HashMap) HttpRequest.defaultHeaders(config);
        this.appInfo = config;
        this.params = headers;
    }

    /**
     * Builds an HttpRequest for the given collected items.
     *
     * @param config endpoint configuration supplying the base URL
     * @param identifiables the collected items to build the request for
     * @return the request to submit
     * @throws MalformedURLException if the request URL cannot be built
     */
    public abstract HttpRequest build(EndpointConfig config, List<? extends Identifiable> identifiables) throws IOException;

    /**
     * Return null to postpone the send. DataSender treats MalformedURLException, an IOException, as
     * grounds to drop the batch.
     * Same as build unless a builder keeps a separate body for the DataSender path.
     */
    public HttpRequest buildRequest(EndpointConfig endpointConfig, List<? extends Identifiable> records) throws IOException {
        return build(endpointConfig, records);
    }
}
