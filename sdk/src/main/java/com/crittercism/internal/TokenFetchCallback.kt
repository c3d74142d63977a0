/*
 * When the proxy is ready, asks the bound service to fetch the credentials token if the service
 * reports isSDKReady; otherwise it only logs.
 */
package com.crittercism.internal

import com.vmware.awapteligentbridge.IAWApteligentService

class TokenFetchCallback(val holder: AirwatchServiceProxy) : AirwatchServiceProxy.ReadyCallback {
  public override fun onReady() {
    val service: IAWApteligentService? = holder.awService
    if ((service != null) && service.isSDKReady) {
      service.fetchAirwatchCredentialsToken()
    } else {
      Logger.debug("AWSDK Not Ready, Token Fetch ignored.")
    }
  }
}
