/*
 * Starts and stops the TelemetrySDK and reports each transition as a named trace through the
 * TraceListener. The SDK calls back through this class as its delegate. A failed callback ends the
 * trace with FAIL, then logs a breadcrumb with the exception message and the exception itself. A
 * successful callback ends the trace with END. The same listener is also handed to the attribute
 * provider built from the AppIdentity, so SDK data collection and trace logging share one logger.
 */
package com.crittercism.internal

import android.content.Context

import com.vmware.ws1.telemetrysdk.TelemetrySDK
import com.vmware.ws1.telemetrysdk.shim.TelemetrySDKDelegate

class TelemetrySdkBridge(
  val context: Context,
  telemetrySDKDataDelegate: AppIdentity,
  val telemetrySDKAnalyticLoggingDelegate: TraceListener,
) : TelemetrySDKDelegate {
  /**
   * Built once per bridge and passed to TelemetrySDK.start on every start, alongside
   * UemAttributeProvider.
   */
  internal val telemetryDataCollector: TelemetrySDKAttributeProvider = TelemetrySDKAttributeProvider(telemetrySDKDataDelegate, telemetrySDKAnalyticLoggingDelegate)
  /**
   * Shared by start and bootComplete, so the BEGIN and its END or FAIL carry one name;
   * stoppedMessage pairs stop with sdkStopped the same way.
   */
  val startedMessage = "TelemetrySDK Started"
  val stoppedMessage = "TelemetrySDK Stopped"

  /**
   * Opens the started trace and starts the TelemetrySDK with this bridge as its delegate and both
   * attribute providers; bootComplete closes the trace.
   */
  fun start(features: TelemetrySDKFeatures) {
    this.logState(startedMessage, TraceListener.Phase.BEGIN)
    TelemetrySDK.start(context, this, listOf(telemetryDataCollector, UemAttributeProvider),
      features.dexEnabled, features.zeroTrustEnabled)
  }

  /**
   * Opens the stopped trace and stops the TelemetrySDK; sdkStopped closes the trace.
   */
  fun stop() {
    this.logState(stoppedMessage, TraceListener.Phase.BEGIN)
    TelemetrySDK.stop()
  }

  override fun bootComplete(exception: Exception?) {
    if (exception != null) {
      // A null localizedMessage is appended as empty text, so the breadcrumb then ends right after
      // the colon.
      val breadcrumbText = StringBuilderFactory.newBuilder("TelemetrySDK failed to start successfully. Exception message: ")
        .append(exception.localizedMessage ?: "")
        .toString()
      this.logState(startedMessage, TraceListener.Phase.FAIL)
      this.addBreadcrumb(breadcrumbText)
      telemetrySDKAnalyticLoggingDelegate.log(exception)
    } else {
      this.logState(startedMessage, TraceListener.Phase.END)
    }
  }

  override fun sdkStopped(exception: Exception?) {
    if (exception != null) {
      val breadcrumbText: String = StringBuilderFactory.newBuilder("TelemetrySDK failed to stop successfully. Exception message: ")
        .append(exception.localizedMessage ?: "")
        .toString()
      this.logState(stoppedMessage, TraceListener.Phase.FAIL)
      this.addBreadcrumb(breadcrumbText)
      telemetrySDKAnalyticLoggingDelegate.log(exception)
    } else {
      this.logState(stoppedMessage, TraceListener.Phase.END)
    }
  }

  fun addBreadcrumb(breadcrumbText: String) {
    telemetrySDKAnalyticLoggingDelegate.log(breadcrumbText)
  }

  fun logState(name: String, state: TraceListener.Phase) {
    telemetrySDKAnalyticLoggingDelegate.log(name, state)
  }
}
