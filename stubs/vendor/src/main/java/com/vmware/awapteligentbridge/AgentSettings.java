// Stand-in for the device agent's enrollment settings: the values a refresh token is built from.
// Kept in the app's SharedPreferences file PREFS_NAME; the app (or a test) writes them.
package com.vmware.awapteligentbridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class AgentSettings {

    public static final String PREFS_NAME = "awapteligent_agent";

    public static final String DEPLOYMENT_ID = "deployment_id";
    public static final String TENANT_ID = "tenant_id";
    public static final String CONSOLE_INSTANCE_ID = "console_instance_id";
    public static final String ORG_LOCATION_GROUP_ID = "org_location_group_id";
    public static final String TOKEN_LIFETIME_SECONDS = "token_lifetime_seconds";

    static final long DEFAULT_TOKEN_LIFETIME_SECONDS = 3600L;

    private AgentSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** True when every value a refresh token needs is set. */
    public static boolean isEnrolled(Context context) {
        SharedPreferences p = prefs(context);
        return p.contains(DEPLOYMENT_ID) && p.contains(TENANT_ID)
                && p.contains(CONSOLE_INSTANCE_ID) && p.contains(ORG_LOCATION_GROUP_ID);
    }

    /**
     * Builds an unsigned JWT ("alg": "none") whose claims are the settings and an expiry
     * TOKEN_LIFETIME_SECONDS from now; null when the settings are incomplete.
     */
    public static String buildRefreshToken(Context context) {
        if (!isEnrolled(context)) {
            return null;
        }
        SharedPreferences p = prefs(context);
        long now = System.currentTimeMillis() / 1000L;
        long lifetime = p.getLong(TOKEN_LIFETIME_SECONDS, DEFAULT_TOKEN_LIFETIME_SECONDS);
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject claims = new JSONObject()
                    .put("intelligence_deployment", p.getString(DEPLOYMENT_ID, null))
                    .put("tenant", p.getString(TENANT_ID, null))
                    .put("console_instance_id", p.getString(CONSOLE_INSTANCE_ID, null))
                    .put("org_location_group_id", p.getString(ORG_LOCATION_GROUP_ID, null))
                    .put("iat", now)
                    .put("exp", now + lifetime);
            return encode(header.toString()) + "." + encode(claims.toString()) + ".";
        } catch (JSONException e) {
            return null;
        }
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
