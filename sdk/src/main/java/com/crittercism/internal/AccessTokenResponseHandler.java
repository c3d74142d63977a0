/*
 * Reads the "access_token" string from an auth endpoint response and stores it. A missing body or
 * malformed JSON still stores a placeholder string, so the earlier token is overwritten rather
 * than kept. Where the token is stored depends on whether a session was given.
 */
package com.crittercism.internal;

import com.crittercism.app.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deals with responses from the auth endpoint.
 */
public final class AccessTokenResponseHandler implements DataReporter.ResponseListener {
    // Set only by the DataSender path, whose builders read the token from session.tokenManager.
    public AppSettings config;
    public CrittercismSession session;

    public AccessTokenResponseHandler() {
    }

    public AccessTokenResponseHandler(AppSettings config, CrittercismSession session) {
        this.config = config;
        this.session = session;
    }

    /**
     * Without a session the token goes to the SDK-wide TokenManager; with one, to the session's.
     */
    private void setAccessToken(String token) {
        if (session == null) {
            TokenManager.setAccessToken(token);
            return;
        }
        try {
            // If AuthToken.parse throws on this string, including the placeholder strings passed
            // by onResponse, the session's token is set to null.
            session.tokenManager.token = AuthToken.parse(token);
        } catch (Exception e) {
            Logger.error("AccessTokenResponse Invalid Token: " + token);
            session.tokenManager.token = null;
        }
    }

    @Override
    public final void onResponse(HttpResponse accessTokenResponse) {
        if (accessTokenResponse.body == null) {
            Logger.warn("No access token in payload");
            // With a session this string goes through AuthToken.parse; without one it goes to
            // TokenManager unchanged.
            setAccessToken("Invalid Token: null");
            return;
        }

        try {
            // The body bytes are decoded with the platform default charset.
            JSONObject payload = new JSONObject(new String(accessTokenResponse.body));
            // getString throws JSONException when the key is absent, so a body without
            // "access_token" takes the catch path below.
            setAccessToken(payload.getString("access_token"));
        } catch (JSONException e) {
            String msg = StringBuilderFactory.newBuilder("AccessTokenResponse Invalid Token: JSON Exception ")
                    .append(e.getLocalizedMessage())
                    .toString();
            Logger.error(msg);
            setAccessToken("Invalid Token: JSON Exception");
        }
    }
}
