/*
 * Bound Android service through which a bridge client delivers a credentials token or a status
 * code, and signals SDK readiness. A client binds, receives LocalBinder and calls getService to
 * reach this instance. setAirwatchCredentialsToken marks a refresh as in progress in TokenManager,
 * then stores the token, clears readiness, or clears tenant data and queues a CACHING auth state,
 * depending on the status. onAWSDKReady sets readiness back to true.
 */
package com.crittercism.tenant.gate

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.crittercism.internal.AuthStateManager
import com.crittercism.internal.AuthStateUpdater
import com.crittercism.internal.Logger
import com.crittercism.internal.TokenManager
import com.vmware.awapteligentbridge.IApteligentBinder
import com.vmware.awapteligentbridge.IApteligentService
import com.vmware.awapteligentbridge.IApteligentService.StatusCode

class ApteligentService : Service(), IApteligentService{

    // Binder given to clients
    val binder = LocalBinder()

    /**
     * getService returns the enclosing service, so any client that binds reaches this same object.
     */
    inner class LocalBinder : Binder(), IApteligentBinder {
        override fun getService(): IApteligentService = this@ApteligentService
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * Returns true only when SUCCESS arrives with a non-null, non-empty token. Any other status,
     * an empty token or a caught Exception yields false.
     */
    override fun setAirwatchCredentialsToken(token: String?, statusCode: StatusCode): Boolean {
        TokenManager.setRefreshInProgress(true)
        try {
            Logger.debug("setRefreshToken called, status: $statusCode")
            when(statusCode) {
                StatusCode.SUCCESS -> if (!token.isNullOrEmpty()) {
                                Logger.debug("Received refresh token from WS1.")
                                TokenManager.setRefreshToken(token)
                                return true
                            } else {
                                Logger.debug("Received empty refresh token.")
                            }
                StatusCode.SDK_NOT_READY -> {
                                    Logger.debug("Received AW status: SDK not ready")
                                    TokenManager.setAwSdkReady(false)
                                }
                StatusCode.SERVER_ERROR ->  {
                                    Logger.debug("Received AW status: Server Error")
                                    TokenManager.setAwSdkReady(false)
                                }
                StatusCode.RESET_TENANT_MODE -> {
                                        Logger.debug("Received AW status: Reset Tenant Mode")
                                        val tenant = TokenManager.getTenant()
                                        tenant?.clearTenantData()
                                        // The CACHING state is submitted only after tenant data
                                        // has been cleared, so it follows the clear.
                                        AuthStateManager.authStateQueue.submit(AuthStateUpdater(AuthStateManager.AuthState.CACHING))
                                     }
                else -> {}
            }
        } catch (death: ThreadDeath) {
            // ThreadDeath is rethrown rather than logged, so the in-progress flag is cleared here
            // first. Other Exceptions are only logged.
            TokenManager.setRefreshInProgress(false)
            throw death
        } catch (e: Exception) {
            Logger.error(e)
        }
        // Reached on every path except the successful token return, which leaves the in-progress
        // flag as it was set at entry.
        TokenManager.setRefreshInProgress(false)
        return false
    }

    override fun onAWSDKReady() {
        TokenManager.setAwSdkReady(true)
    }
}
