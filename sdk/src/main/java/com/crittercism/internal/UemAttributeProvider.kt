/*
 * Answers pulls for three UEM attributes from the shared uemInfo. It reports "unavailable" when a
 * field is null or uemInfo is unset, and returns null for any other name.
 */
package com.crittercism.internal

import com.crittercism.uemprovider.UemInfo
import com.vmware.ws1.telemetrysdk.data.analytics.Analytic
import com.vmware.ws1.telemetrysdk.data.analytics.AnalyticUtil
import com.vmware.ws1.telemetrysdk.providers.info.PullableAttributeProvider

// Provides UEM-specific attributes
internal object UemAttributeProvider : PullableAttributeProvider {
    /**
     * Read on every get, so each pull reflects the latest assignment.
     */
    var uemInfo: UemInfo? = null

    override fun get(attributeName: String): Analytic? {
        return when (attributeName) {
            "uem_serial_number" -> AnalyticUtil.create(attributeName, uemInfo?.uemSerialNumber ?: "unavailable")
            "uem_device_udid" -> AnalyticUtil.create(attributeName, uemInfo?.uemDeviceUDID ?: "unavailable")
            "uem_username" -> AnalyticUtil.create(attributeName, uemInfo?.uemUsername ?: "unavailable")
            else -> null
        }
    }

    /**
     * Must list exactly the names that get handles.
     */
    override fun servesAttribute(attributeName: String) = attributeName in arrayOf("uem_serial_number", "uem_device_udid", "uem_username")
}
