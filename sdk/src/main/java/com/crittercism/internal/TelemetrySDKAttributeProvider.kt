/*
 * Serves pulled attribute requests for four fixed names, reading each value from the app identity
 * delegate and wrapping it as a JSON-encoded attribute analytic stamped with the current time in
 * seconds. Any other name is reported through the trace listener and yields null.
 */
package com.crittercism.internal

import android.util.Log
import com.vmware.ws1.telemetrysdk.data.analytics.Analytic
import com.vmware.ws1.telemetrysdk.data.analytics.AnalyticType
import com.vmware.ws1.telemetrysdk.providers.info.PullableAttributeProvider
import com.vmware.ws1.telemetrysdk.utils.TimeUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

internal class TelemetrySDKAttributeProvider(
    private val telemetrySDKDataDelegate: AppIdentity,
    private val telemetrySDKAnalyticLoggingDelegate: TraceListener
) : PullableAttributeProvider {
    override fun get(attributeName: String): Analytic? {
        // Names are matched exactly and case-sensitively, so "access_jwt" would fall to the else
        // branch.
        return when (attributeName) {
            "is_in_unauth_mode" -> { createAttribute(attributeName, telemetrySDKDataDelegate.isInUnauthMode) }
            "event_proxy_host" -> { createAttribute(attributeName, telemetrySDKDataDelegate.eventProxyHost) }
            "app_id" -> { createAttribute(attributeName, telemetrySDKDataDelegate.appId) }
            "access_JWT" -> { createAttribute(attributeName, telemetrySDKDataDelegate.accessToken) }
            else -> {
                telemetrySDKAnalyticLoggingDelegate.log("Unknown attribute: $attributeName to fetch.")
                null
            }
        }
    }

    /**
     * Lists the same four names that get handles, so a name accepted here never reaches get's
     * unknown-attribute branch.
     */
    override fun servesAttribute(attributeName: String): Boolean {
        return when (attributeName) {
            "is_in_unauth_mode", "event_proxy_host", "app_id", "access_JWT" -> true
            else -> false
        }
    }

    // Wraps the JSON-encoded value in an attribute analytic; returns null if it cannot be encoded.
    private inline fun <reified T> createAttribute(attributeName: String, value: T): Analytic? {
        val timestampInSeconds = TimeUtil.getTimestampInSeconds()
        return try {
            Analytic(
                attributeName,
                Json.encodeToJsonElement(value),
                AnalyticType.Attribute,
                null,
                timestampInSeconds,
                300
            )
        } catch (e: Exception) {
            // Any encoding exception goes only to the Android log, not to the trace listener, and
            // the caller receives null.
            Log.e("AnalyticUtil", "Analytic could not be created from value. Returning null.")
            null
        }
    }
}
