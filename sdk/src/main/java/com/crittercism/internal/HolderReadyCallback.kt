/*
 * Forwards the proxy service's isSDKReady flag to TokenManager once the proxy is ready, and
 * reports false when no service is bound.
 */
package com.crittercism.internal

import com.vmware.awapteligentbridge.IAWApteligentService

class HolderReadyCallback(val holder: AirwatchServiceProxy) : AirwatchServiceProxy.ReadyCallback {
  public override fun onReady() {
    val service: IAWApteligentService? = holder.awService
    if (service != null) {
      TokenManager.setAwSdkReady(service.isSDKReady)
    } else {
      TokenManager.setAwSdkReady(false)
    }
  }
}
