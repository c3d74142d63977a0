package com.crittercism.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deals with responses from the auth endpoint.
 */
public final class AccessTokenResponseHandler implements DataReporter.ResponseListener {

    @Override
    public final void onResponse(Response2 accessTokenResponse) {
        // Every failure path still stores a placeholder string through setAccessToken rather than
        // leaving the previous value.
        if (accessTokenResponse.body == null) {
            Logger.warn("No access token in payload");
            TokenManager.setAccessToken("Invalid Token: null");
            return;
        }

        try {
            // The body is decoded with the platform default charset. A missing "access_token" key
            // throws and falls into the placeholder path.
            JSONObject payload = new JSONObject(new String(accessTokenResponse.body));
            TokenManager.setAccessToken(payload.getString("access_token"));
        } catch (JSONException e) {
            String msg = StringBuilderFactory.newBuilder("AccessTokenResponse Invalid Token: JSON Exception ")
                    .append(e.getLocalizedMessage())
                    .toString();
            Logger.error(msg);
            TokenManager.setAccessToken("Invalid Token: JSON Exception");
        }
    }
}
