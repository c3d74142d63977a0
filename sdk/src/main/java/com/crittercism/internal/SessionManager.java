/*
 * Receives finished network calls and decides what to keep. dispatch handles each event only once.
 * It drops events whose URL contains an excluded pattern, and it strips the query string unless
 * the URL contains an allowed pattern. It then hands persistence to the executor. There,
 * persistEvent routes successful calls to eventStore and failures to networkErrorStore, passing
 * the builder to the hook first when one is set.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import com.crittercism.app.AppSettings;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class SessionManager {

  public final Executor executor;
  public final LinkedList excludedPatterns;
  public final LinkedList allowedPatterns;
  public final Repository<NetEventRecord> eventStore;
  public final Repository<NetErrorRecord> networkErrorStore;
  public final DeviceInfo deviceInfo;
  public final AppSettings settings;
  public TenantController hook;
  /**
   * The hook is used only when it is non-null and this flag is true; setHook changes both
   * together.
   */
  public boolean hookEnabled = false;

  public SessionManager(@NonNull final Executor executor,
                        @NonNull final List<String> excludedPatterns,
                        @NonNull final List<String> allowedPatterns,
                        @NonNull final Repository<NetEventRecord> eventStore,
                        @NonNull final Repository<NetErrorRecord> networkErrorStore,
                        @NonNull final DeviceInfo deviceInfo,
                        @NonNull final AppSettings settings) {
    this.executor = executor;
    this.eventStore = eventStore;
    this.networkErrorStore = networkErrorStore;
    // The pattern lists are copied, so later edits to the caller's lists don't affect matching.
    // LinkedList.remove(null) drops only the first null entry.
    this.excludedPatterns = new LinkedList(excludedPatterns);
    this.excludedPatterns.remove(null);
    this.allowedPatterns = new LinkedList(allowedPatterns);
    this.allowedPatterns.remove(null);
    this.deviceInfo = deviceInfo;
    this.settings = settings;
  }

  private void persistEvent(final EndpointEvent rawEvent) {
    if (AppSettings.NETWORK_MONITORING_ENABLED.get(settings.getStore())) {
      final boolean cachingEnabled = AppSettings.CACHING_ENABLED.get(settings.getStore());
      final boolean dedupEnabled =
          AppSettings.NETWORK_DEDUP_ENABLED.get(settings.getStore());
      // Success means type 3 with code 0; any other status becomes a network error record.
      if (rawEvent.errorStatus.isSuccess()) {
        final NetEventRecord.NetEventBuilder builder = new NetEventRecord.NetEventBuilder();
        builder.deviceInfo = deviceInfo;
        builder.settings = settings;
        builder.request = rawEvent;
        if (hookEnabled && hook != null) {
          hook.submitNetEvent(builder);
        }
        // With the hook active and caching and dedup both on, the hook is the only destination and
        // nothing is stored locally.
        if (hookEnabled && hook != null && cachingEnabled && dedupEnabled) {
          return;
        }
        final NetEventRecord record = builder.build();
        record.rate = AppSettings.NETWORK_RATE.get(settings.getStore());
        eventStore.add(record);
      } else {
        final NetErrorRecord.NetErrorBuilder builder = new NetErrorRecord.NetErrorBuilder();
        builder.deviceInfo = deviceInfo;
        builder.settings = settings;
        builder.endpointEvent = rawEvent;
        if (hookEnabled && hook != null) {
          hook.submitNetError(builder);
        }
        if (hookEnabled && hook != null && cachingEnabled && dedupEnabled) {
          return;
        }
        final NetErrorRecord record = (NetErrorRecord) builder.createEvent();
        record.rate = AppSettings.NETWORK_RATE.get(settings.getStore());
        networkErrorStore.add(record);
      }
    }
  }

  public final void setHook(final TenantController hook, final boolean enabled) {
    this.hook = hook;
    hookEnabled = enabled;
  }

  public final void dispatch(final EndpointEvent rawEvent, final int totalBytesSent) {
    // The flag makes repeat dispatches of the same event no-ops.
    if (rawEvent.dispatched) {
      return;
    }
    rawEvent.dispatched = true;
    rawEvent.totalBytesSent = totalBytesSent;

    String eventUrl = rawEvent.getUrl();
    boolean isExcluded = false;
    synchronized (excludedPatterns) {
      for (String uri : (List<String>) excludedPatterns) {
        if (eventUrl.contains(uri)) {
          isExcluded = true;
          break;
        }
      }
    }
    if (isExcluded) {
      return;
    }

    eventUrl = rawEvent.getUrl();
    boolean dropQuery = true;
    // Allowed patterns are matched against the full URL, query included.
    synchronized (allowedPatterns) {
      for (String uri : (List<String>) allowedPatterns) {
        if (eventUrl.contains(uri)) {
          dropQuery = false;
          break;
        }
      }
    }
    // the query string is dropped unless the URL matches one of the allowed patterns
    if (dropQuery) {
      int queryPosition = eventUrl.indexOf("?");
      if (queryPosition != -1) {
        eventUrl = eventUrl.substring(0, queryPosition);
        rawEvent.url = eventUrl;
      }
    }

    try {
      // A rejecting executor drops the event silently; it is already marked as dispatched.
      executor.execute(() -> persistEvent(rawEvent));
    } catch (RejectedExecutionException ignored) {
    }
  }

  public static final class Builder {

    public Executor executor;
    public List<String> excludedPatterns;
    public List<String> allowedPatterns;
    /**
     * The stores default to NoOpStore, and the pattern lists default to empty lists.
     */
    public Repository<NetEventRecord> eventStore = new NoOpStore<>();
    public Repository<NetErrorRecord> networkErrorStore = new NoOpStore<>();
    public DeviceInfo deviceInfo;
    public AppSettings settings;


    public Builder() {
      excludedPatterns = new LinkedList<>();
      allowedPatterns = new LinkedList<>();
    }

    public final Builder setExecutor(Executor executor) {
      this.executor = executor;
      return this;
    }

    public final Builder setExcludedPatterns(List<String> excludedPatterns) {
      this.excludedPatterns = excludedPatterns;
      return this;
    }

    public final Builder setAllowedPatterns(List<String> allowedPatterns) {
      this.allowedPatterns = allowedPatterns;
      return this;
    }

    public final Builder setEventStore(Repository<NetEventRecord> eventStore) {
      this.eventStore = eventStore;
      return this;
    }

    public final Builder setNetworkErrorStore(Repository<NetErrorRecord> networkErrorStore) {
      this.networkErrorStore = networkErrorStore;
      return this;
    }

    public final Builder setDeviceInfo(DeviceInfo deviceInfo) {
      this.deviceInfo = deviceInfo;
      return this;
    }

    public final Builder setSettings(AppSettings settings) {
      this.settings = settings;
      return this;
    }

    /**
     * The executor, device info and settings have no defaults here and are required by the
     * constructor.
     */
    public final SessionManager build() {
      return new SessionManager(
          executor,
          excludedPatterns,
          allowedPatterns,
          eventStore,
          networkErrorStore,
          deviceInfo,
          settings);
    }
  }
}
