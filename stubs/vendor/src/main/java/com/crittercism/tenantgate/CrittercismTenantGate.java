// Stand-in for the optional tenant gate of CrittercismSession and RefreshTokens:
// on request it issues a refresh token from the agent settings (AgentSettings) and hands it to the
// registered listener; without enrollment it reports a soft failure.
package com.crittercism.tenantgate;

import android.app.Application;

import com.vmware.awapteligentbridge.AgentSettings;

public final class CrittercismTenantGate {

    /** Receives the refresh tokens and the failures. */
    public interface IRefreshTokenListener {
        void receiveRefreshToken(String refreshToken);

        void softFailTenant();

        void hardFailTenant();
    }

    private static volatile IRefreshTokenListener listener;

    private CrittercismTenantGate() {
    }

    public static void setRefreshTokenListener(IRefreshTokenListener refreshTokenListener) {
        listener = refreshTokenListener;
    }

    /** Answers on the caller's thread; does nothing while no listener is set. */
    public static void requestRefreshToken(Application application) {
        IRefreshTokenListener l = listener;
        if (l == null) {
            return;
        }
        String token = AgentSettings.buildRefreshToken(application);
        if (token != null) {
            l.receiveRefreshToken(token);
        } else {
            l.softFailTenant();
        }
    }
}
