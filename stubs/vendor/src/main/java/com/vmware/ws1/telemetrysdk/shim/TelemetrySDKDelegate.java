// Stand-in for the telemetry SDK's TelemetrySDKDelegate: the callbacks the SDK's TelemetrySdkBridge
// implements to hear when the telemetry SDK has started or stopped.
package com.vmware.ws1.telemetrysdk.shim;

public interface TelemetrySDKDelegate {

    /** Start finished; exception is null on success. */
    void bootComplete(Exception exception);

    /** Stop finished; exception is null on success. */
    void sdkStopped(Exception exception);
}
