package com.crittercism.internal;

public final class TokenProvider {
  public AuthToken token;
  private CrittercismSession refresher;

  public TokenProvider(CrittercismSession refresher) {
    this.refresher = refresher;
  }

  /**
   * Null means no usable token. Past refreshAt, the current token is still returned while a new
   * one is requested.
   */
  public final AuthToken getToken() {
    if (token == null) {
      return null;
    } else if (isExpired()) {
      // Invalidate access tokens at actual expiration time
      requestRefresh();
      return null;
    } else if (isRefreshDue()) {
      Logger.info("requesting new token for safety");
      requestRefresh();
    }
    return token;
  }

  /**
   * No token counts as due.
   */
  public final boolean isRefreshDue() {
    AuthToken token = this.token;
    if (token == null) {
      return true;
    } else if (System.currentTimeMillis() > token.refreshAt.getTime()) {
      return true;
    }

    return false;
  }

  private boolean isExpired() {
    AuthToken token = this.token;
    if (token == null) {
      return true;
    } else if (System.currentTimeMillis() > token.expiresAt.getTime()) {
      return true;
    }

    return false;
  }

  /**
   * Without a refresher this does nothing.
   */
  public final void requestRefresh() {
    if (this.refresher != null) {
      this.refresher.requestToken();
    }
  }
}
