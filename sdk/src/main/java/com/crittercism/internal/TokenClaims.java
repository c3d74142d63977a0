/*
 * Decodes the claims segment of a token and keeps the raw token together with its deployment id
 * and expiry date; parse fails with JSONException or IllegalArgumentException when a claim is
 * missing or malformed.
 */
package com.crittercism.internal;

import android.util.Base64;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenClaims {
    public String token;
    public UUID deploymentId;
    public Date expiry;

    public TokenClaims(String token, UUID deploymentId, Date expiry) {
        this.token = token;
        this.deploymentId = deploymentId;
        this.expiry = expiry;
    }

    public static TokenClaims parse(String token) throws JSONException {
        // The claims are the second dot-separated segment; a token without a dot makes index 1 out
        // of range and throws ArrayIndexOutOfBoundsException.
        String b64tokenClaims = token.split("\\.")[1];
        // Flag 8 is Base64.URL_SAFE, the alphabet that uses - and _; the decoded bytes become a
        // String in the platform default charset.
        String tokenClaims = new String(Base64.decode(b64tokenClaims, 8));
        JSONObject root = new JSONObject(tokenClaims);
        Logger.debug("parsed claims:");
        Logger.debug(root.toString(4));
        UUID deploymentId = UUID.fromString(root.getString("intelligence_deployment").trim());
        // The remaining claims are only checked for presence and format.
        UUID tenantId = UUID.fromString(root.getString("tenant").trim());
        UUID consoleInstanceId = UUID.fromString(root.getString("console_instance_id").trim());
        String appsFlowId = root.getString("org_location_group_id");
        long expiresAt = root.getLong("exp");
        // exp is in seconds, and times 1000 gives milliseconds, so exp 60 yields a Date 60000 ms
        // after the epoch.
        Date expDate = new Date(expiresAt * 1000);
        return new TokenClaims(token, deploymentId, expDate);
    }
}
