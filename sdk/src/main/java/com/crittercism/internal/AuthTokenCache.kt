/*
 * Keeps one shared AuthToken and checks its times on every read.
 */
package com.crittercism.internal

import androidx.annotation.VisibleForTesting

class AuthTokenCache {
    companion object {
        @VisibleForTesting
        @Volatile
        var instance: AuthTokenCache? = null

        @Synchronized
        fun getInstance(tenantController: TenantController): AuthTokenCache {
            return instance ?: AuthTokenCache().also { instance = it }
        }

        var tokenCache: AuthToken? = null
    }

    fun getToken(): AuthToken? {
        return if (tokenCache == null) {
            null
        } else if (System.currentTimeMillis() > tokenCache?.expiresAt?.time ?: 0L) {
            AuthStateManager.authStateQueue.submit(AuthStateUpdater(AuthStateManager.AuthState.CACHING))
            null
        } else {
            // Past refreshAt, a refresh is requested, but the current token is still returned.
            if (System.currentTimeMillis() > tokenCache?.refreshAt?.time ?: 0L) {
                Logger.info("requesting new token for safety")
                TokenManager.requestRefreshToken()
            }
            tokenCache
        }
    }
}
