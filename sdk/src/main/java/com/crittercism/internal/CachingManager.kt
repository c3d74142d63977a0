/*
 * Keeps shared caching timer state and reports whether the device has a network connection, using
 * the current tenant's application context, or false when no tenant is set.
 */
package com.crittercism.internal

import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean

internal object CachingManager {

    internal var cachingTimer = Timer()
    internal var cachingActive = AtomicBoolean(false)
    internal var lastCachingTime: Long = 0

    /**
     * Stops the caching timer and replaces it with a fresh one.
     */
    @JvmStatic
    fun stopCachingTimer() {
        synchronized(cachingActive) {
            Logger.debug("Stopping Caching Timer.")
            cachingTimer.cancel()
            // A cancelled Timer cannot schedule new tasks, so a fresh one replaces it.
            cachingTimer = Timer()
            cachingActive.set(false)
        }
    }

    fun hasNetworkConnection(): Boolean {
        val tenant = AuthStateManager.tenant
        return if (tenant != null) {
            DeviceCheck.check(tenant.application.applicationContext)
        } else {
            false
        }
    }
}
