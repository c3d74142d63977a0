package com.crittercism.internal;

public final class TokenManager {
  public Token token;
  private TokenRefresher refresher;

  public TokenManager(TokenRefresher refresher) {
    this.refresher = refresher;
  }

  /**
   * Null means no usable token. Past refreshAt, the current token is still returned while a new
   * one is requested.
   */
  public final Token getToken() {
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
    Token token = this.token;
    if (token == null) {
      return true;
    } else if (System.currentTimeMillis() > token.refreshAt.getTime()) {
      return true;
    }

    return false;
  }

  private boolean isExpired() {
    Token token = this.token;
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
