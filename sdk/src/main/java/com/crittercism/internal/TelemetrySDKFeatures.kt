/*
 * Flags passed when starting telemetry; both features default to disabled.
 */
package com.crittercism.internal

data class TelemetrySDKFeatures (
    val dexEnabled: Boolean = false,
    val zeroTrustEnabled: Boolean = false)
