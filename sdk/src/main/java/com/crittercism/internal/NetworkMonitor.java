/*
 * Tracks whether a network with internet capability is up, and runs the registered listeners once
 * on each change from offline to online. listen registers a ConnectivityManager callback: its
 * onAvailable calls notifyOnline and its onLost marks the monitor offline. The shared offline flag
 * starts true, so the first available network triggers a notification. Listeners run on the given
 * executor while the listeners set's lock is held.
 */
package com.crittercism.internal;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * NetworkMonitor is component that notifies listeners of network
 * availability.
 */
public final class NetworkMonitor {

  public ConnectivityManager connectivityManager;
  public final ExecutorService executor;
  public final HashSet<AvailabilityListener> listeners;
  public ConnectivityManager.NetworkCallback networkCallback;
  public AtomicBoolean offline;
  /**
   * Read only inside listen, so it must be set before that call. false limits the network request
   * to Wi-Fi.
   */
  public boolean allowCellular = true;

  public interface AvailabilityListener {
    void onNetworkAvailable();
  }

  public NetworkMonitor(ExecutorService executor) {
    this.executor = executor;
    this.listeners = new HashSet<>();
    this.offline = new AtomicBoolean(true);
  }

  /**
   * A null manager is stored but nothing is registered. A registration failure is logged and
   * leaves the callback unregistered.
   */
  public final void listen(ConnectivityManager connectivityManager) {
    this.connectivityManager = connectivityManager;
    if (connectivityManager != null) {
      NetworkRequest.Builder builder = new NetworkRequest.Builder();
      builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      if(!this.allowCellular) {
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
      }
      NetworkRequest request = builder.build();
      this.networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          try {
            NetworkMonitor.this.notifyOnline();
          } catch (Exception e) {
            Logger.error(e);
          }
        }
        @Override
        public void onLosing(Network network, int maxMsToLive) {
        }
        @Override
        public void onLost(Network network) {
          try {
            // Only the flag changes, and listeners are not told about losses.
            NetworkMonitor.this.offline.set(true);
          } catch (Exception e) {
            Logger.error(e);
          }
        }
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {

        }
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {

        }
      };
      try {
        connectivityManager.registerNetworkCallback(request, this.networkCallback);
      } catch (RuntimeException e) {
        Logger.info("cannot listen to network, too many callbacks", e);
      }
    }
  }

  /**
   * Sends interested listeners a change with the online status of the
   * network.
   */
  public final void notifyOnline() {
    // getAndSet lets only the caller that flips offline from true to false submit work, so
    // repeated onAvailable calls while already online notify nobody. The loop holds the set's
    // lock, so changes made under that same lock cannot interleave with it. Null entries are
    // skipped.
    if (offline.getAndSet(false)) {
      Logger.info("internal net monitor: offline to online");
      executor.submit(()-> {
        Logger.info("Notifying network availability listeners:");
        synchronized (listeners) {
          Logger.info(listeners.size() + " availability listeners");
          for (AvailabilityListener listener : listeners) {
            if (listener != null) {
              listener.onNetworkAvailable();
            }
          }
        }
      });
    }
  }

}
