// Stand-in for the telemetry SDK's AnalyticType (only the constant the SDK uses).
package com.vmware.ws1.telemetrysdk.data.analytics;

public enum AnalyticType {
    Attribute
}
