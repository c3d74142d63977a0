package com.crittercism.internal

import com.crittercism.internal.AuthStateManager.AuthState
import java.util.TimerTask

internal class CachingTimerTask : TimerTask() {
    override fun run() {
        // If there is no valid network connection, then add the current time to the end point
        // of the caching window and do not submit a new refresh token request.
        val isNetworkAvailable = CachingManager.hasNetworkConnection()

        // Each offline tick moves the window start to now, so the window restarts from the last
        // tick without network.
        if (!isNetworkAvailable) {
            CachingManager.lastCachingTime = System.currentTimeMillis()
        } else {
            val currentTime = System.currentTimeMillis()
            // 300000 ms is 5 minutes. Example: with the window starting at 0, an online tick at
            // 300001 ends it.
            val isLockExpired = (currentTime - CachingManager.lastCachingTime) > 300000L

            // If the end of the time window for caching has not been met or surpassed, submit the
            // refresh token request
            if (!isLockExpired) {
                // Inside the window, every 30 s tick asks for a token. requestRefreshToken drops
                // duplicates within 20 s.
                TokenManager.requestRefreshToken()
            } else {
                // The end of the window for caching has been met. Set Auth State to Unauthenticated
                // to initialize a broken tenant
                AuthStateManager.authStateQueue.submit(
                    AuthStateUpdater(AuthState.UNAUTHENTICATED)
                )
            }
        }
    }
}
