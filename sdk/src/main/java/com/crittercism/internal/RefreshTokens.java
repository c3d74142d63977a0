/*
 * Handles refresh tokens pushed by the tenant gate. The token's second dot-separated segment is
 * decoded into JSON claims, and any parse failure turns into a hard failure on the session. A
 * token that is unexpired, arrives while a refresh is due and wins the atomic swap into the
 * session's access-token reference starts a deployment lookup and an access-token task on the
 * session executor. The soft and hard fail calls go straight to the session.
 */
package com.crittercism.internal;

import android.util.Base64;

import com.crittercism.tenantgate.CrittercismTenantGate;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public final class RefreshTokens {

  /**
   * Package-private; the class only serves as a holder for the nested listener.
   */
  RefreshTokens() {
  }

  public static final class RefreshTokenListener implements CrittercismTenantGate.IRefreshTokenListener {
    private CrittercismSession refresher;

    public RefreshTokenListener(CrittercismSession refresher) {
      this.refresher = refresher;
    }

    @Override
    public void receiveRefreshToken(final String refreshToken) {
      Logger.debug("setting a new refresh token");
      // The in-progress flag is cleared in every case, and a token that nobody asked for is still
      // processed.
      final boolean requestWasInProgress = refresher.tokenRequestInProgress.getAndSet(false);
      if (!requestWasInProgress) {
        Logger.debug("received refresh token, but no token request was in progress");
      }
      TokenClaims accessToken;
      try {
        // The claims are the URL-safe Base64 payload of the token
        byte[] payload = Base64.decode(refreshToken.split("\\.")[1], 8);
        JSONObject claims = new JSONObject(new String(payload));
        Logger.info("parsed claims:");
        Logger.info(claims.toString(4));
        UUID deploymentId = UUID.fromString(claims.getString("intelligence_deployment"));
        UUID tenantId = UUID.fromString(claims.getString("tenant"));
        UUID consoleInstanceId = UUID.fromString(claims.getString("console_instance_id"));
        String orgLocationGroupId = claims.getString("org_location_group_id");
        long expirySeconds = claims.getLong("exp");
        // exp is in seconds, so for example exp 1000 becomes 1000000 ms.
        Date expiryDate = new Date(expirySeconds * 1000L);
        // tenant, console_instance_id and org_location_group_id are only checked, not kept.
        accessToken = new TokenClaims(refreshToken, deploymentId, expiryDate);
      } catch (Exception exn) {
        // A missing claim, a bad UUID or bad Base64 all land here and end token handling.
        Logger.debug("bad token", exn);
        refresher.convertToHardFailure();
        return;
      }
      final UUID deploymentUUID = accessToken.deploymentId;
      Logger.info("deployment uuid: " + deploymentUUID.toString());
      final Date expiry = accessToken.expiry;
      final long currentTimeMillis = System.currentTimeMillis();
      double secsLeft = ((double)(expiry.getTime() - currentTimeMillis)) / 1000.0;
      Logger.info("expires at: " + IsoClock.formatIso(expiry)
      + ", in: " + secsLeft + " seconds");
      // An expired token is dropped quietly, with no failure reported.
      if (expiry.getTime() < currentTimeMillis) {
        Logger.debug("refresh token already expired, not used");
        return;
      }

      if (!this.refresher.tokenManager.isRefreshDue()) {
        Logger.debug("access token still valid, dropping new refresh token");
        return;
      }
      TokenClaims refAccessToken = this.refresher.accessTokenRef.get();
      // The stored token is replaced only when there is none or it has already expired.
      if ((refAccessToken == null)
              || (refAccessToken.expiry.getTime() < currentTimeMillis)) {
        // compareAndSet makes sure only one of two concurrent deliveries submits the tasks; the
        // loser falls through and is dropped.
        if (this.refresher.accessTokenRef.compareAndSet(refAccessToken, accessToken)) {
          this.refresher.sessionExecutor.submit(new CrittercismSession.DeploymentLookupTask(this.refresher, deploymentUUID));
          this.refresher.sessionExecutor.submit(new CrittercismSession.AccessTokenTask(this.refresher, accessToken));
          return;
        }
      }
      Logger.debug("a different refresh token parsing is in progress, dropping new token");
    }

    public void softFailTenant() {
      this.refresher.handleSoftFailure();
    }

    public void hardFailTenant() {
      this.refresher.convertToHardFailure();
    }
  }
}
