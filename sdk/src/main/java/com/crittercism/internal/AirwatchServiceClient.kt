/*
 * Binds to the AirWatch bridge service and gives its IAWApteligentService to callers once binding
 * has settled. whenConnected either answers at once or queues bind on outgoingExecutor. bind
 * starts the binding and then blocks on bindLatch, which serviceConnection releases on connect or
 * disconnect. awService and serviceAvailable are the shared state: once a bind ends without a
 * service, serviceAvailable stays false and later calls skip binding.
 */
package com.crittercism.internal

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.vmware.awapteligentbridge.IAWApteligentBinder
import com.vmware.awapteligentbridge.IAWApteligentService

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

class AirwatchServiceClient(val context: Context, val outgoingExecutor: ExecutorService) {
    var awService: IAWApteligentService? = null
    val bindLatch = CountDownLatch(1)
    var serviceAvailable: Boolean = true

    fun bind(client: AirwatchServiceClient, callback: ConnectionCallback?) {
        val intent = Intent("com.vmware.awApteligent")
            .setPackage(context.packageName)
        try {
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            // Waits at most one second. The latch is never reset, so once it has been counted
            // down, any later await returns at once.
            bindLatch.await(1, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Logger.info("Error connecting to airwatch", e)
        }
        if (awService == null) {
            serviceAvailable = false
            Logger.debug("Airwatch not found")
        }
        callback?.onDone()
    }

    val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            if (service is IAWApteligentBinder) {
                awService = service.service
            }
            bindLatch.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            awService = null
            bindLatch.countDown()
        }
    }

    @Synchronized
    fun whenConnected(callback: ConnectionCallback?) {
        if (awService == null && serviceAvailable) {
            outgoingExecutor.submit(Runnable { bind(this, callback) })
        } else {
            callback?.onDone()
        }
    }

    interface ConnectionCallback {
        fun onDone()
    }
}
