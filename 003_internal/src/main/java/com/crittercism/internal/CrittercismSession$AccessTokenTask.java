package com.crittercism.internal;

final class CrittercismSession$AccessTokenTask implements Runnable
{
    final AccessToken val$accessToken;
    final CrittercismSession val$session;

    CrittercismSession$AccessTokenTask(CrittercismSession session, AccessToken accessToken) {
        this.val$session = session;
        this.val$accessToken = accessToken;
    }

    public final void run() {
        if ((this.val$session.config.get(Config.ACCESS_TOKEN_ENABLED).booleanValue()) && (this.val$accessToken != null)) {
            // Clearing first keeps only the newest token in the single-slot queue. A null token or
            // a disabled flag leaves any already queued event in place.
            this.val$session.accessTokenQueue.clear();

            this.val$session.accessTokenQueue.add(new AccessTokenEvent(this.val$accessToken));

            Logger.debug("added event for access token request");
        }
    }
}
