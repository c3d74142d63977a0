/*
 * Mirrors the client's awService and tells a ReadyCallback once a service is usable. The
 * constructor already starts a connection through whenConnected.
 */
package com.crittercism.internal

import com.vmware.awapteligentbridge.IAWApteligentService

class AirwatchServiceProxy(
  val airwatchServiceClient: AirwatchServiceClient) {

  var awService: IAWApteligentService? = null

  init {
    airwatchServiceClient.whenConnected(object : AirwatchServiceClient.ConnectionCallback {
      override fun onDone() {
        awService = airwatchServiceClient.awService
      }
    })
  }

  fun whenReady(callback: ReadyCallback) {
    awService = airwatchServiceClient.awService
    if (awService == null && airwatchServiceClient.serviceAvailable) {
      airwatchServiceClient.whenConnected(object : AirwatchServiceClient.ConnectionCallback {
        override fun onDone() {
          awService = airwatchServiceClient.awService
          callback.onReady()
        }
      })
    } else if (awService != null) {
      callback.onReady()
    }
  }

  interface ReadyCallback {
    fun onReady()
  }
}
