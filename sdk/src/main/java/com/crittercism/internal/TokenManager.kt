/*
 * Drives the refresh-token and access-token exchange. requestRefreshToken marks a request in
 * progress and queues TokenRequestTask. That task's sendTokenRequest uses the AirWatch proxy built
 * in setTenant, but only once setAwSdkReady has flagged the SDK ready. Incoming tokens go to
 * setRefreshToken, which queues deployment-lookup and access-token events on the tenant. They also
 * go to setAccessToken, which either authenticates the tenant or clears its data.
 * refreshInProgress and lastRequestTime form a guard against duplicate requests, and failure paths
 * reset it so later requests can proceed.
 */
package com.crittercism.internal

import androidx.annotation.VisibleForTesting
import com.crittercism.app.AppSettings
import com.crittercism.internal.AuthStateManager.AuthState
import java.util.Date
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Manages Refresh and Access Token fetching and exchange
 */
internal object TokenManager {
    private val TAG = TokenManager::class.java.simpleName
    /**
     * An in-progress flag older than this is treated as stale. For example, a request stamped at
     * t=0 blocks calls at 5000 ms, but a call at 25000 ms goes through.
     */
    private const val REQUEST_DUPE_THRESHOLD_MS = 20000

    @Volatile
    private var tenantRef: TenantController? = null
    private val tokenQueue = TaskQueue("TokenQueryQueue")

    /**
     * A single-thread executor handed to the AirWatch client for its outgoing work.
     */
    private val outgoingExecutor = NamedExecutor(
        ScheduledThreadPoolExecutor(
            1,
            NamedExecutor.ThreadNameFactory("intelsdk-auth-outgoing")
        ), "intelsdk-auth-outgoing"
    )

    @Volatile
    private var awSdkReady = false

    private var airwatchProxy: AirwatchServiceProxy? = null

    @JvmField
    @Volatile
    var refreshInProgress = false

    @JvmField
    var lastRequestTime: Long = 0

    fun getTenant(): TenantController? {
        synchronized(this@TokenManager) {
            return tenantRef
        }
    }

    fun setTenant(tenant: TenantController?) {
        synchronized(this@TokenManager) {
            tenantRef = tenant

            if (tenant != null) {
                // The proxy is built once. A later setTenant keeps the first proxy, built with the
                // first tenant's application.
                if (airwatchProxy == null) {
                    airwatchProxy = AirwatchServiceProxy(
                        AirwatchServiceClient(
                            tenant.application,
                            outgoingExecutor
                        )
                    )
                } else {
                    Logger.debug("$TAG: Airwatch Client Manager already initialized.")
                }
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun setRefreshInProgress(tokenRequestInProgress: Boolean) {
        refreshInProgress = tokenRequestInProgress

        lastRequestTime = if (tokenRequestInProgress) {
            System.currentTimeMillis()
        } else {
            0
        }
    }

    @JvmStatic
    @Synchronized
    fun requestRefreshToken() {
        // Both parts must hold to skip: a flag set more than 20000 ms ago no longer blocks.
        if (refreshInProgress &&
            ((System.currentTimeMillis() - lastRequestTime) < REQUEST_DUPE_THRESHOLD_MS)) {

            Logger.debug("Refresh Token Request already in progress. Ignoring new request.")
            return
        }

        // Set Refresh in progress to true to ignore new refresh token requests
        setRefreshInProgress(true)

        // Check if the tenant is available to request for a token (valid tenant)
        if (getTenant() != null) {
            // The token request runs on tokenQueue's thread, not the caller's.
            tokenQueue.submit(TokenRequestTask)
        } else {
            // Without a tenant the guard is cleared right away, so the next call is not blocked.
            setRefreshInProgress(false)
        }
    }

    @JvmStatic
    @VisibleForTesting
    fun setRefreshToken(refreshToken: String?) {
        // Marking in progress while the token is processed makes requestRefreshToken calls in the
        // next 20000 ms be ignored.
        setRefreshInProgress(true)
        Logger.debug("Trying to set new Refresh Token")

        val claims: TokenClaims
        try {
            claims = TokenClaims.parse(refreshToken)
        } catch (e: Exception) {
            Logger.error("New Refresh Token malformed, discarding and hard failing tenant.", e)

            setRefreshInProgress(false)

            // A malformed token clears the tenant's data.
            getTenant()?.clearTenantData()

            return
        }
        val currentDate = Date()

        val msUntilExpiry = claims.expiry.time - currentDate.time
        // For example, an expiry 90500 ms away logs 90.5 seconds.
        val secondsUntilExpiry = msUntilExpiry / 1000.0

        Logger.info(
            StringBuilderFactory.newBuilder()
                .append("Token deployment uuid: ").append(claims.deploymentId)
                .append(" \n")
                .append(" expires at: ").append(IsoClock.formatIso(claims.expiry))
                .append(", in: ").append(secondsUntilExpiry).append(" seconds")
                .toString()
        )

        // On the success path the guard stays set; setAccessToken clears it after the access token
        // arrives.
        if (claims.expiry.before(currentDate)) {
            Logger.debug("New Refresh Token already expired, discarding.")

            setRefreshInProgress(false)
        } else {
            val tenant = getTenant()
            val deploymentId = claims.deploymentId
            if (tenant != null) {
                // add job to fetch deployment
                if (AppSettings.DEPLOYMENT_LOOKUP_ENABLED.get(tenant.settings.getStore())) {
                    tenant.deploymentLookupQueue.add(QueuedEvent(deploymentId))
                    Logger.info("added event for deployment lookup request")
                }

                // reset access token queue and TelemetrySDK, and queue new access token request
                if (AppSettings.ACCESS_TOKEN_REQUEST_ENABLED.get(tenant.settings.getStore())) {
                    // Clearing first leaves only the request built from the newest claims pending.
                    tenant.accessTokenQueue.clear()
                    tenant.accessTokenQueue.add(AccessTokenEvent(claims))
                    Logger.info("added event for access token request")
                }
            }
        }
    }

    @JvmStatic
    @VisibleForTesting
    fun sendTokenRequest() {
        // The guard may have been cleared since queuing, for example by AuthStateManager applying
        // AUTHENTICATED or UNAUTHENTICATED, and then the request is dropped.
        if (!refreshInProgress) {
            return
        }

        val proxy = airwatchProxy
        if (proxy == null) {
            Logger.info("$TAG: Airwatch Client Manager has not been initialized. Request for token dropped.")
            setRefreshInProgress(false)
            return
        }

        if (!awSdkReady) {
            Logger.debug("AW SDK is not ready for Refresh Token Request. Checking if AW SDK is ready and returning.")
            // The guard is cleared so that, once the SDK becomes ready, setAwSdkReady can start a
            // fresh request without hitting the duplicate check.
            setRefreshInProgress(false)

            Logger.debug("Checking if AWSDK is ready")
            proxy.whenReady(HolderReadyCallback(proxy))
            return
        }

        Logger.debug(
            StringBuilderFactory.newBuilder()
                .append("AW SDK is ").append(awSdkReady).append(". Requesting refresh token.")
                .toString()
        )
        Logger.debug("Fetching Credentials token")
        // The guard stays set here while the fetch is outstanding.
        proxy.whenReady(TokenFetchCallback(proxy))
    }

    /**
     * Catches failures from sendTokenRequest so they do not escape into the queue loop. It moves
     * auth to UNAUTHENTICATED and clears the guard.
     */
    private object TokenRequestTask : () -> Unit {
        override fun invoke() {
            try {
                Logger.debug("$TAG: Requesting new token")
                sendTokenRequest()
            } catch (e: Exception) {
                Logger.debug("Exception in tenant gate initialization: " + e.javaClass.name)
                Logger.info(e)

                AuthStateManager.authStateQueue.submit(AuthStateUpdater(AuthState.UNAUTHENTICATED))

                setRefreshInProgress(false)
            }
        }
    }

    /**
     * Sets the AW SDK ready flag to the provided flag state and if the original flag state was false,
     * proceeds with fetching a new refresh token
     */
    @JvmStatic
    fun setAwSdkReady(ready: Boolean) {
        Logger.debug("Received call to set AW SDK Ready: $ready")
        try {
            // Only a change of value acts; repeated calls with the same flag are ignored.
            if (awSdkReady == ready) {
                Logger.debug("Ignoring unexpected secondary call to setAWReady")
                return
            }
            awSdkReady = ready
            // Fetches only on a change to ready, with no request in flight and state not CACHING.
            // isCaching blocks until authStateQueue answers.
            if (ready && !refreshInProgress && !AuthStateManager.isCaching()) {
                Logger.debug("AW SDK now ready. Fetching Token.")
                requestRefreshToken()
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    @JvmStatic
    fun setAccessToken(accessToken: String) {
        setRefreshInProgress(true)
        Logger.info("Access Token received")

        val authToken: AuthToken
        val tenantId: String
        try {
            authToken = AuthToken.parse(accessToken)
            tenantId = authToken.orgId.toString()
        } catch (e: Exception) {
            Logger.info("New Access Token malformed, discarding and hard failing tenant.", e)

            setRefreshInProgress(false)

            getTenant()?.clearTenantData()

            return
        }
        val expiresAt = authToken.expiresAt
        val safetyExpiresAt = authToken.refreshAt
        val currentDate = Date()
        val msUntilExpiry = expiresAt.time - currentDate.time
        val msUntilSafetyExpiry = safetyExpiresAt.time - currentDate.time
        val secondsUntilExpiry = msUntilExpiry / 1000.0
        val secondsUntilSafetyExpiry = msUntilSafetyExpiry / 1000.0
        Logger.info(
            StringBuilderFactory.newBuilder()
                .append("expires at: ").append(IsoClock.formatIso(expiresAt))
                .append(", in: ").append(secondsUntilExpiry).append(" seconds")
                .toString()
        )
        Logger.info("safety interval expires at: " + IsoClock.formatIso(safetyExpiresAt) + ", in: " + secondsUntilSafetyExpiry + " seconds")

        // Only the hard expiry decides; the refreshAt time is just logged.
        if (secondsUntilExpiry < 0) {
            Logger.debug("New Access Token expired, discarding and hard failing tenant.")

            setRefreshInProgress(false)

            getTenant()?.clearTenantData()
        } else {
            // The guard is cleared after onAuthenticated returns.
            getTenant()?.onAuthenticated(tenantId, authToken)

            setRefreshInProgress(false)
        }
    }
}
