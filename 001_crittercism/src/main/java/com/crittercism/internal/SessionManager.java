package com.crittercism.internal;

import androidx.annotation.NonNull;

import com.crittercism.app.AppSettings;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Filters captured network calls by URL and stores them on the executor as events or errors.
 */
public final class SessionManager {

  public final Executor executor;
  public final LinkedList excludedPatterns;
  public final LinkedList allowedPatterns;
  public final Repository<NetEventRecord> eventStore;
  public final Repository<NetErrorRecord> networkErrorStore;
  public final DeviceInfo context;
  public final AppSettings config;
  public TenantController hook;
  /**
   * Both hookEnabled and a non-null hook are needed before the hook is consulted.
   */
  public boolean hookEnabled = false;

  public SessionManager(@NonNull final Executor executor,
                        @NonNull final List<String> excludedPatterns,
                        @NonNull final List<String> allowedPatterns,
                        @NonNull final Repository<NetEventRecord> eventStore,
                        @NonNull final Repository<NetErrorRecord> networkErrorStore,
                        @NonNull final DeviceInfo context,
                        @NonNull final AppSettings config) {
    this.executor = executor;
    this.eventStore = eventStore;
    this.networkErrorStore = networkErrorStore;
    // Both lists are copied, so later changes to the caller's lists do not affect filtering.
    this.excludedPatterns = new LinkedList(excludedPatterns);
    this.excludedPatterns.remove(null);
    this.allowedPatterns = new LinkedList(allowedPatterns);
    this.allowedPatterns.remove(null);
    this.context = context;
    this.config = config;
  }

  private void persistEvent(final EndpointEvent rawEvent) {
    // With monitoring off, the event is dropped after dispatch has already marked and trimmed it.
    if ((Boolean) AppSettings.NETWORK_MONITORING_ENABLED.get(config.getStore())) {
      final boolean cachingEnabled = (Boolean) AppSettings.CACHING_ENABLED.get(config.getStore());
      final boolean networkEnabled =
          (Boolean) AppSettings.NETWORK_DEDUP_ENABLED.get(config.getStore());
      // Successful calls go to eventStore, and all others go to networkErrorStore.
      if (rawEvent.errorStatus.isSuccess()) {
        final NetEventRecord.NetEventBuilder builder = new NetEventRecord.NetEventBuilder();
        builder.deviceInfo = context;
        builder.settings = config;
        builder.request = rawEvent;
        if (hookEnabled && hook != null) {
          hook.submitNetEvent(builder);
        }
        // When the hook is active and caching and dedup are both on, the hook alone handles the
        // event and nothing is stored locally.
        if (hookEnabled && hook != null && cachingEnabled && networkEnabled) {
          return;
        }
        final NetEventRecord rcBuilder = builder.build();
        // The rate is stamped after the hook ran, so the hook cannot change it.
        rcBuilder.rate = (Float) AppSettings.NETWORK_RATE.get(config.getStore());
        eventStore.add(rcBuilder);
      } else {
        final NetErrorRecord.NetErrorBuilder builder = new NetErrorRecord.NetErrorBuilder();
        builder.context = context;
        builder.appConfig = config;
        builder.deviceState = rawEvent;
        if (hookEnabled && hook != null) {
          hook.submitNetError(builder);
        }
        // Same hand-off rule as the success path.
        if (hookEnabled && hook != null && cachingEnabled && networkEnabled) {
          return;
        }
        final NetErrorRecord rcBuilder = (NetErrorRecord) builder.createEvent();
        rcBuilder.rate = (Float) AppSettings.NETWORK_RATE.get(config.getStore());
        networkErrorStore.add(rcBuilder);
      }
    }
  }

  public final void setHook(final TenantController hook, final boolean enabled) {
    this.hook = hook;
    hookEnabled = enabled;
  }

  public final void dispatch(final EndpointEvent rawEvent, final int totalBytesSent) {
    // The dispatched flag limits each raw event to one pass through dispatch.
    if (rawEvent.dispatched) {
      return;
    }
    rawEvent.dispatched = true;
    rawEvent.totalBytesSent = totalBytesSent;

    String eventUrl = rawEvent.getUrl();
    boolean isExcluded = false;
    synchronized (excludedPatterns) {
      for (String uri : (List<String>) excludedPatterns) {
        // Plain substring match. A pattern "/health" excludes every URL containing it.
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
    boolean isAllowed = true;
    synchronized (allowedPatterns) {
      for (String uri : (List<String>) allowedPatterns) {
        // Matching an allowed pattern keeps the query string.
        if (eventUrl.contains(uri)) {
          isAllowed = false;
          break;
        }
      }
    }
    // the query string is dropped unless the URL matches one of the allowed patterns
    if (isAllowed) {
      // Cuts at the first '?'. "/search?q=x" becomes "/search".
      int queryPosition = eventUrl.indexOf("?");
      if (queryPosition != -1) {
        eventUrl = eventUrl.substring(0, queryPosition);
        // rawEvent.url is rewritten only when a query was actually removed.
        rawEvent.url = eventUrl;
      }
    }

    try {
      executor.execute(() -> persistEvent(rawEvent));
    } catch (RejectedExecutionException ignored) {
    }
  }

  public static final class Builder {

    public Executor executor;
    public List<String> excludedPatterns;
    public List<String> allowedPatterns;
    /**
     * Stores not set on the builder default to NoOpStore instances.
     */
    public Repository<NetEventRecord> eventStore = new NoOpStore<>();
    public Repository<NetErrorRecord> networkErrorStore = new NoOpStore<>();
    public DeviceInfo context;
    public AppSettings config;


    /**
     * Empty pattern lists mean nothing is excluded and every query string is dropped.
     */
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

    public final Builder setContext(DeviceInfo context) {
      this.context = context;
      return this;
    }

    public final Builder setConfig(AppSettings config) {
      this.config = config;
      return this;
    }

    /**
     * The executor, context and config have no defaults here and are required by the constructor.
     */
    public final SessionManager build() {
      return new SessionManager(
          executor,
          excludedPatterns,
          allowedPatterns,
          eventStore,
          networkErrorStore,
          context,
          config);
    }
  }
}
