package com.crittercism.internal

import android.content.Context
import com.crittercism.app.Crittercism
import com.crittercism.internal.AuthStateManager.AuthState.UNAUTHENTICATED
import com.crittercism.internal.ErrorMessages.ACCESS_TOKEN_NOT_SET
import com.crittercism.internal.ErrorMessages.EVENT_PROXY_HOST_NOT_SET

internal class TelemetrySDKDelegateImpl (context: Context,
                                         private val applicationId: String,
                                         private val tenant: TenantController
) : AppIdentity, TraceListener {

    /**
     * This object escapes to the bridge during construction; applicationId and tenant are
     * already assigned because constructor properties initialize first.
     */
    private val telemetry = TelemetrySdkBridge(context, this, this)

    companion object {
        @Volatile private var instance: TelemetrySDKDelegateImpl? = null

        @Synchronized
        @JvmStatic
        fun initialize(
            context: Context,
            applicationId: String,
            tenant: TenantController
        ) = synchronized(this) {
            // Only the first call creates the instance; later calls with other arguments are
            // ignored.
            if (instance == null) {
                instance = TelemetrySDKDelegateImpl(context, applicationId, tenant)
            }
        }

        @Synchronized
        @JvmStatic
        fun startTelemetry() {
            instance?.let { delegateImpl ->
                val isEnabled = synchronized(this) {
                    // Reads the instance again under the lock; a null config counts as disabled.
                    instance?.tenant?.crittercismConfig?.isEnabled ?: false
                }

                if (isEnabled) {
                    // Only dexEnabled is set here; zeroTrustEnabled keeps its false default.
                    val features = TelemetrySDKFeatures(delegateImpl.tenant.crittercismConfig.isEnabled)
                    delegateImpl.telemetry.start(features)
                }
            } ?: Logger.debug(
                TelemetrySDKDelegateImpl::class.java.simpleName +
                    " - Start TelemetrySDK: TelemetrySDKInterface Instance is null."
            )
        }

        @Synchronized
        @JvmStatic
        fun stopTelemetry() {
            // Stopping before initialize is likewise a logged no-op.
            instance?.telemetry?.let {
                it.stop()
            } ?: Logger.debug(
                TelemetrySDKDelegateImpl::class.java.simpleName +
                    " - Stop TelemetrySDK: TelemetrySDKInterface Instance is null."
            )
        }
    }

    /***
     * Returns the value indicating if the application is in unauthenticated mode ot not.
     *
     * @return Boolean value for unauth mode.
     *
     */
    override fun isInUnauthMode(): Boolean
        = (AuthStateManager.getState() == UNAUTHENTICATED)

    /**
     *
     * Returns the application ID this instance was initialized with.
     *
     * @return Application ID value.
     *
     */
    override fun getAppId(): String
        {
            return applicationId
        }

    /**
     *
     * Returns the value of the access token fetched from [TenantController].
     *
     * @return String value of the access token.
     */
    override fun getAccessToken(): String
        {
            // A missing token logs an error and yields an empty string, so callers never receive
            // null.
            val authToken = tenant.tokenCache.getToken()
            if(authToken == null) {
                Logger.error(ACCESS_TOKEN_NOT_SET)
                return ""
            }

            return authToken.token
        }

    /**
     *
     * Return the host of the event URL: the DHUB one in unauthenticated mode, the tenant one otherwise.
     *
     * @return String value of the host from the Event proxy URL.
     */
    override fun getEventProxyHost(): String
        {

            // The state is read on every access, so the host follows mode changes. A missing URL
            // for the current mode does not fall back to the other URL; it logs an error and
            // returns an empty string.
            if(AuthStateManager.getState() == UNAUTHENTICATED) {
                val dhubEventUrl = tenant.config.baseUrl
                dhubEventUrl?.let {
                    Logger.debug("DHUB event url host found: ${it.host}")
                    return it.host
                }
            } else {
                val tenantEventUrl = tenant.config.tenantUrl
                tenantEventUrl?.let {
                    Logger.debug("Tenant event url host found: ${it.host}")
                    return it.host
                }
            }

            Logger.error(EVENT_PROXY_HOST_NOT_SET)
            return ""
        }

    /**
     * @param breadcrumb to be logged.
     */
    override fun log(breadcrumb: String) {
        // Messages from the listener become breadcrumbs rather than log lines.
        Crittercism.leaveBreadcrumb(breadcrumb)
    }

    /**
     * @param exception to be logged.
     */
    override fun log(exception: java.lang.Exception) {
        Logger.error(exception)
    }

    override fun log(name: String, state: TraceListener.Phase) {
        when (state) {
            TraceListener.Phase.BEGIN -> {
                Crittercism.beginUserFlow(name)
            }
            TraceListener.Phase.END -> {
                Crittercism.endUserFlow(name)
            }
            TraceListener.Phase.FAIL -> {
                Crittercism.failUserFlow(name)
            }
        }
    }
}
