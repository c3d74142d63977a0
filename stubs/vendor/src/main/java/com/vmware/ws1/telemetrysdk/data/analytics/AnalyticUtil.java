// Stand-in for the telemetry SDK's AnalyticUtil: builds an attribute Analytic from a string.
package com.vmware.ws1.telemetrysdk.data.analytics;

import com.vmware.ws1.telemetrysdk.utils.TimeUtil;

import kotlinx.serialization.json.JsonElementKt;

public final class AnalyticUtil {

    /** Same lifetime the SDK gives its own attributes. */
    static final int ATTRIBUTE_LIFETIME_SECONDS = 300;

    private AnalyticUtil() {
    }

    public static Analytic create(String attributeName, String value) {
        return new Analytic(attributeName, JsonElementKt.JsonPrimitive(value), AnalyticType.Attribute,
                null, TimeUtil.getTimestampInSeconds(), ATTRIBUTE_LIFETIME_SECONDS);
    }
}
