/*
 * Decodes the payload segment of a JWT, reads the org id and expiry claims, and works out a
 * refresh time that falls before expiry. The raw token string is kept alongside the parsed values.
 */
package com.crittercism.internal;

import android.util.Base64;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unpacks a JWT and its claims.
 */
public final class AuthToken {
    public String token;
    public Date expiresAt;
    public Date refreshAt;
    public UUID orgId;

    public AuthToken(String token, Date expiresAt, Date refreshAt, UUID orgId) {
        this.token = token;
        this.expiresAt = expiresAt;
        this.refreshAt = refreshAt;
        this.orgId = orgId;
    }

    /**
     * A token without a dot, a missing claim or a malformed org id makes this throw.
     */
    public static AuthToken parse(final String jwt) throws JSONException {
        final byte[] claimsJson = Base64.decode(jwt.split("\\.")[1], Base64.URL_SAFE);
        final JSONObject claims = new JSONObject(new String(claimsJson));
        Logger.debug("parsed claims:");
        Logger.debug(claims.toString(4));

        final UUID orgId = UUID.fromString(claims.getString("vmware.org_id"));
        // exp is in seconds, so it is scaled to milliseconds.
        final Date expiresAt = new Date(claims.getLong("exp") * 1000L);
        final Date now = new Date();
        final long nowMillis = now.getTime();
        final long epochExpiresAtMillis = expiresAt.getTime();
        final long diffMs = Math.abs(nowMillis - epochExpiresAtMillis);
        // refresh ahead of expiry by a tenth of the distance between now and expiry
        final long refreshLeadMs = (long) (diffMs * 0.1);
        // Example: an expiry one hour ahead gives a 360,000 ms lead, so refreshAt lands 54 minutes
        // from now. A token already expired by 1,000 s gets a refreshAt 100 s before its expiry,
        // which is still in the past.
        final long refreshAtMillis = epochExpiresAtMillis - refreshLeadMs;
        final Date refreshAt = new Date(refreshAtMillis);
        return new AuthToken(jwt, expiresAt, refreshAt, orgId);
    }
}
