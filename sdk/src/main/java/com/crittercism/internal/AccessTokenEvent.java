/*
 * Wraps token claims in an identifiable event, and its nested builder turns a list of these events
 * into a request to the auth URL. Only the first event's token is sent, as "refresh_token" in a
 * JSON body with no extra headers. The builder returns null when the auth URL is missing, when the
 * first item is not an AccessTokenEvent, or when the JSON put fails. An empty list still yields a
 * request, with an empty payload.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An auth token event.
 */
public final class AccessTokenEvent implements Identifiable {
    /**
     * Each instance takes the next id from the shared generator when it is created, and getName
     * returns that id.
     */
    public String name = IdGenerator.INSTANCE.nextId();
    public TokenClaims credentials;

    public AccessTokenEvent(@NonNull TokenClaims credentials) {
        this.credentials = credentials;
    }

    @Override
    public final String getName() {
        return name;
    }

    public static final class AccessTokenRequestBuilder extends RequestBuilder {
        public AccessTokenRequestBuilder(DeviceInfo session) {
            super(session);
        }

        @Override
        public final HttpRequest build(EndpointConfig endpointConfig, List<? extends Identifiable> events) {
            URL authUrl = endpointConfig.authUrl;
            if (authUrl == null) {
                Logger.debug("no hostname for auth events; will try reporting again later");
                return null;
            }

            JSONObject payload = new JSONObject();
            if (!events.isEmpty()) {
                // A second or later event is only logged; its token is never sent.
                if (events.size() >= 2) {
                    Logger.debug("expected only one access token event");
                }
                Identifiable item = events.get(0);
                if (item instanceof AccessTokenEvent) {
                    AccessTokenEvent event = (AccessTokenEvent) item;
                    String token = event.credentials.token;
                    try {
                        payload.put("refresh_token", token);
                    } catch (JSONException ignored) {
                        // A JSONException while filling the payload means no request at all, not a
                        // request with a partial body.
                        return null;
                    }
                } else {
                    Logger.warn("not an access token request");
                    return null;
                }
            } else {
                Logger.debug("no access token events to create a request for");
                Logger.warn("empty payload request will be generated");
            }

            // Headers start empty, so any defaults must come from HttpRequest.create itself.
            Map<String, String> headers = new HashMap<>();
            Logger.debug("created request for access token");
            return HttpRequest.create(authUrl, payload, headers);
        }
    }
}
