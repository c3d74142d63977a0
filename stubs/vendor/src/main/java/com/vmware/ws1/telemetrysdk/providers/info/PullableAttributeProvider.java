// Stand-in for the telemetry SDK's PullableAttributeProvider: a source of named attributes that
// the telemetry SDK pulls when it needs them.
package com.vmware.ws1.telemetrysdk.providers.info;

import com.vmware.ws1.telemetrysdk.data.analytics.Analytic;

public interface PullableAttributeProvider {

    /** The attribute's current value, or null. */
    Analytic get(String attributeName);

    boolean servesAttribute(String attributeName);
}
