/*
 * Holds the SDK's single authentication state and carries out each state's side effects: starting
 * the caching timer, stopping it, or wiping tenant data and restarting telemetry. setTenant picks
 * a starting state from the tenant's config and applies it at once on the caller's thread. Later
 * changes arrive as AuthStateUpdater tasks on authStateQueue. getState reads the state by posting
 * onto that same queue and waiting, so a read sees every change queued before it.
 */
package com.crittercism.internal

import androidx.annotation.VisibleForTesting
import java.util.concurrent.CountDownLatch

internal object AuthStateManager {
    enum class AuthState {
        AUTHENTICATED,
        CACHING,
        UNAUTHENTICATED,
        TOKEN_RETRIEVAL
    }

    val TAG = AuthStateManager::class.java.simpleName
    /**
     * Read by isCachingModeEnabled, and its data is cleared when UNAUTHENTICATED is applied.
     */
    internal var tenant: TenantController? = null

    @JvmField
    var state = AuthState.CACHING

    val authStateQueue = TaskQueue("AuthStateQueue")

    fun setTenant(tenant: TenantController?) {
        this.tenant = tenant
        // Checks run in order, so a disallowed region gives UNAUTHENTICATED even with caching on.
        // A null tenant or config also gives UNAUTHENTICATED; otherwise caching mode picks CACHING
        // over TOKEN_RETRIEVAL.
        this.state = when (val config = tenant?.crittercismConfig) {
            null -> AuthState.UNAUTHENTICATED
            else -> when {
                !config.isTenantRegionAllowed() -> AuthState.UNAUTHENTICATED
                config.isCachingModeEnabled() -> AuthState.CACHING
                else -> AuthState.TOKEN_RETRIEVAL
            }
        }
        applyState()
    }

    @JvmStatic
    fun isCaching() = getState() == AuthState.CACHING
    @JvmStatic
    fun isCachingModeEnabled() = tenant?.crittercismConfig?.isCachingModeEnabled() ?: true

    @JvmStatic
    fun getState(): AuthState {
        // Blocks until the queue runs the read. Calling this from a task already on authStateQueue
        // would wait forever, because the queue runs one task at a time.
        val returnLatch = CountDownLatch(1)

        // Placeholder only; the queued read overwrites it before the latch opens.
        var state = AuthState.CACHING
        authStateQueue.submit {
            state = this.state
            returnLatch.countDown()
        }

        returnLatch.await()
        return state
    }

    @JvmStatic
    @VisibleForTesting
    fun applyState() {
        when (this.state) {
            AuthState.AUTHENTICATED -> {
                Logger.debug("$TAG: Initializing Authenticated State")
                CachingManager.stopCachingTimer()
                TokenManager.setRefreshInProgress(false)
            }

            AuthState.CACHING, AuthState.TOKEN_RETRIEVAL -> {
                Logger.debug("$TAG: Initializing ${if (isCachingModeEnabled()) "Caching" else "Token Retrieval"} State")
                synchronized(CachingManager.cachingActive) {
                    // getAndSet returns the old flag, so applying CACHING or TOKEN_RETRIEVAL again
                    // while the timer runs does not schedule a second task.
                    if (CachingManager.cachingActive.getAndSet(true)) {
                        Logger.debug("Caching Timer already in progress. Start ignored.")
                    } else {
                        Logger.debug("Starting Caching Timer.")
                        // Starts the window that CachingTimerTask measures against 300000 ms (five
                        // minutes) before it forces UNAUTHENTICATED.
                        CachingManager.lastCachingTime = System.currentTimeMillis()
                        // Zero delay, then every 30000 ms: the first refresh attempt is immediate.
                        CachingManager.cachingTimer.scheduleAtFixedRate(
                            CachingTimerTask(),
                            0,
                            30000L
                        )
                    }
                }
            }

            AuthState.UNAUTHENTICATED -> {
                Logger.debug("$TAG: Initializing Unauthenticated State")
                CachingManager.stopCachingTimer()
                TokenManager.setRefreshInProgress(false)

                // Tenant data is cleared before telemetry restarts.
                this.tenant?.clearTenantData()

                // re-initialize Telemetry SDK
                TelemetrySDKDelegateImpl.stopTelemetry()
                TelemetrySDKDelegateImpl.startTelemetry()
            }
        }
    }
}
