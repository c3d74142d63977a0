/*
 * Drives uploads of pending repository records. Repository completion events, preference changes,
 * resume, enable and network callbacks all lead into scheduleSend, which queues one sendData run
 * on the scheduler after whatever is left of the send interval. sendData takes every pending
 * record, builds one request and runs the HTTP call on the executor. Records the server accepts or
 * rejects for good are then removed back on the scheduler thread. The shared sendRequested flag
 * and the three volatile futures gate scheduling, and the last send time is kept in prefs so the
 * interval carries across restarts.
 */
package com.crittercism.internal;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import com.crittercism.app.AppSettings;

/**
 * Batches records from a Repository and posts them on a timer. A send needs all of these: sending
 * is enabled, the sender is not paused, data is waiting and an allowed network is up.
 */
public final class DataSender implements Repository.Listener {

  public interface SendListener {
    void onResponse(HttpResponse response);
  }

  final ScheduledExecutorService scheduler;
  final String tag;

  private EndpointConfig endpoints;
  private final ExecutorService executor;
  final HttpConnector client;
  Repository store;
  private RequestBuilder requestBuilder;
  /**
   * Called on the executor thread with every response, after any removal of the batch has been
   * queued.
   */
  public DataReporter.ResponseListener listener;
  private long sendInterval;
  private boolean enabled = false;
  /**
   * Starts paused, so nothing is sent until setPaused(false) is called.
   */
  private boolean paused = true;
  /**
   * Milliseconds since the epoch; at 0 the first computed delay is clamped to 0, so the first send
   * goes out at once.
   */
  private long lastSendTime = 0;
  private AppSettings prefs;
  private AppSettings.LongSetting lastSendKey;

  /**
   * Set when the repository reports new data, cleared when sendData takes a batch, and put back if
   * the builder yields no request.
   */
  volatile boolean sendRequested = false;

  /**
   * These futures are read outside the lock by awaitPending and nulled by their own runnables,
   * hence volatile.
   */
  volatile ScheduledFuture scheduledSend;
  volatile Future sendFuture;
  volatile Future removeFuture;

  public boolean allowCellular = true;
  private ConnectivityManager connectivityManager;
  private Object networkCallback;

  public DataSender(
      EndpointConfig endpoints,
      ScheduledExecutorService scheduler,
      ExecutorService executor,
      HttpConnector client,
      Repository store,
      RequestBuilder builder,
      String tag,
      AppSettings prefs,
      AppSettings.BoolSetting enabledKey,
      AppSettings.LongSetting sendIntervalKey,
      AppSettings.LongSetting lastSendKey) {
    this.endpoints = endpoints;
    this.scheduler = scheduler;
    this.executor = executor;
    this.client = client;
    this.store = store;
    requestBuilder = builder;
    this.tag = tag;

    // Registering here makes each completed write to the store call onComplete.
    store.addListener(this);

    // Queues a check on the scheduler for records left from an earlier run, so they get sent
    // without waiting for new data.
    scheduler.execute(new Runnable() {
      @Override public void run() {
        final DataSender sender = DataSender.this;
        if (!sender.store.isEmpty()) {
          Logger.debug(sender.tag + ": found prev data");
          sender.onComplete();
        }
      }
    });

    this.prefs = prefs;
    this.lastSendKey = lastSendKey;
    // Only the starting values are read here; later changes arrive through PrefListener.
    lastSendTime = prefs.get(lastSendKey).longValue();
    sendInterval = prefs.get(sendIntervalKey).longValue();
    enabled = prefs.get(enabledKey).booleanValue();
    PrefListener prefListener = new PrefListener(enabledKey, sendIntervalKey);
    prefs.addListener(prefListener);
  }

  @Override public void onComplete() {
    sendRequested = true;
    scheduleSend();
  }

  //Returns null if a scheduled send is current or pending.
  public synchronized Future scheduleSend() {
    // isFinished counts null as finished, so a never-set or cleared future does not block
    // scheduling.
    boolean scheduledSendPending = !isFinished(scheduledSend);
    boolean sendInFlight = !isFinished(sendFuture);
    boolean networkAvailable = isNetworkAvailable();

    // A pending timer or a send in flight makes this false, so repeated onComplete calls do not
    // stack extra runs.
    boolean scheduleDataSend =
        enabled
        && !paused
        && sendRequested
        && networkAvailable
        && !scheduledSendPending
        && !sendInFlight;

    if (scheduleDataSend) {
      Runnable sendData = new Runnable() {
        @Override public void run() {
          DataSender.this.sendData();
          scheduledSend = null;
        }
      };

      // For example, a 60000 ms interval with the last send 45000 ms ago gives a delay of 15000
      // ms.
      long timeTillNextSend = timeTillNextSend();
      Logger.info(tag + ", timeTillNextSend: " + timeTillNextSend);

      try {
        scheduledSend =
            scheduler.schedule(sendData, timeTillNextSend, TimeUnit.MILLISECONDS);
      } catch (RejectedExecutionException ex) {
        // On rejection scheduledSend keeps its previous value, and that value is what gets
        // returned.
        Logger.error("unable to schedule sending data", ex);
      }

      return scheduledSend;
    }

    return null;
  }

  /**
   * Unlike scheduleSend this ignores the interval and any send in flight, and replaces a pending
   * timer with a zero-delay run.
   */
  public synchronized Future scheduleImmediateSend() throws InterruptedException, ExecutionException {
    Logger.verbose(" scheduleImmediateSend  start " + tag );

    boolean canSend =
            enabled
                    && !paused
                    && sendRequested
                    && isNetworkAvailable();

    if (!canSend) {
      Logger.verbose(" scheduleImmediateSend  return null " + tag);

      return null;
    }

    ScheduledFuture pendingSend = scheduledSend;
    if (!isFinished(pendingSend)) {
      Logger.verbose(" scheduleImmediateSend  scheduledSend cancel " + tag);

      // cancel(false) lets a run that has already started finish.
      pendingSend.cancel(false);
    }

    Runnable sendData = new Runnable() {
      @Override public void run() {
        DataSender.this.sendData();
        scheduledSend = null;
      }
    };

    try {
      Logger.verbose(" scheduleImmediateSend  scheduledSend schedule " + tag);

      scheduledSend =
              scheduler.schedule(sendData, 0, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException ex) {
      Logger.error("unable to schedule sending data", ex);
    }

    return scheduledSend;
  }

  /**
   * Runs on the scheduler thread and holds the same lock as the scheduling methods, so the flags
   * cannot change halfway through.
   */
  final synchronized void sendData() {
    if (paused || !isNetworkAvailable()) {
      return;
    }

    // The send time is stored before the batch is checked, so even an empty batch restarts the
    // interval.
    long time = System.currentTimeMillis();
    prefs.set(lastSendKey, Long.valueOf(time));
    lastSendTime = time;

    final List<Identifiable> records = store.getPending();

    // Saved so a null request can restore the flag and leave the data waiting.
    boolean wasSendRequested = sendRequested;
    sendRequested = false;

    if (records.size() == 0) {
      return;
    }

    final HttpRequest request;
    try {
      request = requestBuilder.buildRequest(endpoints, records);
    } catch (IOException ex) {
      // If the request cannot be built, every record in the batch is removed by name, so that
      // batch cannot block later sends.
      for (Identifiable record : records) {
        store.remove(record.getName());
      }
      return;
    }

    if (request == null) {
      // A null request means nothing goes out now; restoring the flag lets the next scheduleSend
      // try again.
      sendRequested = wasSendRequested;
      return;
    }

    // The HTTP call runs on the executor, off the scheduler thread, while store removal is posted
    // back to the scheduler.
    sendFuture = executor.submit(new Runnable() {
      @Override public void run() {
        HttpResponse response = client.execute(request);

        boolean success = response.statusCode >= 200 && response.statusCode < 300;

        // Records are dropped once accepted or rejected for good; server errors and timeouts keep them
        if (success
            || (response.statusCode < 500
                && !(response.error instanceof SocketTimeoutException))) {
          // For example, 200 or 404 drops the batch, while 503, or any status below 500 with a
          // socket timeout error, keeps it for a retry.
          removeFuture = scheduler.submit(new Runnable() {
            @Override public void run() {
              store.removeAll(records);
              removeFuture = null;
            }
          });
        }

        if (listener != null) {
          listener.onResponse(response);
        }

        // This must be cleared before the scheduleSend below, or that call would still see a send
        // in flight and schedule nothing.
        sendFuture = null;

        // Data that arrived during the upload gets the next send scheduled here.
        if (sendRequested) {
          scheduleSend();
        }
      }
    });
  }

  private boolean isNetworkAvailable() {
    if (connectivityManager == null) {
      // With no manager set, the network is taken to be up.
      return true;
    }

    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

    if (activeNetwork == null) {
      return false;
    }

    int type = activeNetwork.getType();
    // With cellular off, only an active network of type Wi-Fi passes.
    boolean allowedInterface = (allowCellular || type == ConnectivityManager.TYPE_WIFI);

    return activeNetwork.isConnected() && allowedInterface;
  }

  public synchronized void setSendInterval(long duration, TimeUnit unit) {
    // Only later scheduling uses the new interval; a run already on the timer keeps its delay.
    sendInterval = unit.toMillis(duration);
  }

  public synchronized void setPaused(boolean paused) {
    if (this.paused == paused) {
      return;
    }

    this.paused = paused;
    // Pausing cancels nothing, but a queued sendData returns at once while paused.
    if (!this.paused) {
      scheduleSend();
    }
  }

  final synchronized void setEnabled(boolean enabled) {
    if (this.enabled == enabled) {
      return;
    }

    this.enabled = enabled;
    // Disabling only stops new runs from being scheduled; anything already queued still runs.
    if (this.enabled) {
      scheduleSend();
    }
  }

  private synchronized long timeTillNextSend() {
    long delay = sendInterval;
    long timeSinceLastSend = System.currentTimeMillis() - lastSendTime;
    // If the last send time is ahead of the clock, the difference is not positive and the full
    // interval is used.
    if (timeSinceLastSend > 0) {
      delay -= timeSinceLastSend;

      if (delay < 0) {
        delay = 0;
      }
    }
    return delay;
  }

  @Override public String toString() {
    return tag;
  }

  private static boolean isFinished(@Nullable Future future) {
    return future == null || future.isDone();
  }

  /**
   * Blocks until the scheduled run, the upload and the removal finish, in that order. Each future
   * is copied to a local first because the runnables null the fields.
   */
  public void awaitPending() {
    try {
      ScheduledFuture pendingSend = scheduledSend;
      if (pendingSend != null) {
        pendingSend.get();
      }

      Future pendingSendData = sendFuture;
      if (pendingSendData != null) {
        pendingSendData.get();
      }

      Future pendingRemove = removeFuture;
      if (pendingRemove != null) {
        pendingRemove.get();
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * The unchecked cast lets checked exceptions pass through undeclared, and the RuntimeException
   * return type allows callers to write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  @TargetApi(21)
  public void setConnectivityManager(ConnectivityManager manager) {
    connectivityManager = manager;

    // The callback exists only on API 21 and up; older versions check the network only when a send
    // is scheduled or run.
    if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
      requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

      // allowCellular is read once here, so later changes do not alter this request, though
      // isNetworkAvailable reads the field each time.
      if (!allowCellular) {
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
      }
      NetworkRequest networkRequest = requestBuilder.build();
      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        }

        // A network coming up retries a send that was blocked while the network was down.
        @Override public void onAvailable(Network network) {
          if (sendRequested) {
            scheduleSend();
          }
        }

        @Override public void onLosing(Network network, int maxMsToLive) {
          Logger.info("onLosing: " + network);
        }

        @Override public void onLost(Network network) {
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        }
      };
      manager.registerNetworkCallback(networkRequest,
          (ConnectivityManager.NetworkCallback) networkCallback);
    }
  }

  final class PrefListener implements AppSettings.SettingsListener {
    private AppSettings.BoolSetting enabledKey;
    private AppSettings.LongSetting sendIntervalKey;

    public PrefListener (AppSettings.BoolSetting enabledKey, AppSettings.LongSetting sendIntervalKey) {
      this.enabledKey = enabledKey;
      this.sendIntervalKey = sendIntervalKey;
    }

    /**
     * Only the enabled and interval keys are acted on; changes to any other key are ignored.
     */
    @Override public void onSettingChanged(AppSettings prefs, String key) {
      if (enabledKey.key.equals(key)) {
        DataSender.this.setEnabled(prefs.get(enabledKey).booleanValue());
      } else if (sendIntervalKey.key.equals(key)) {
        long value = prefs.get(sendIntervalKey).longValue();
        DataSender.this.setSendInterval(value, TimeUnit.MILLISECONDS);
      }
    }
  }
}
