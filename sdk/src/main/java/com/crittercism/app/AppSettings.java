/*
 * Maps named, typed keys onto one private SharedPreferences file so that reporters and tenant
 * logic can read and write their configuration. Each static Setting constant pairs a key with a
 * default. get returns the stored value when the key exists and the default otherwise; set writes
 * or removes the key and then tells this instance's listeners which key changed. The constants
 * hold no state of their own, so every AppSettings in the process reads the same file, while each
 * instance keeps its own listener list.
 */
package com.crittercism.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Typed settings over SharedPreferences. Values persist across restarts; every set notifies the
 * listeners with the key that changed.
 */
public final class AppSettings {

    /** Versions of the event protocols the code knows, as a comma-separated list. */
    public static final String KNOWN_PROTOCOL_VERSIONS = "2.3.0,2.1.2,2.1.0,2.0.0,1.2.0";

    // Reporters: enabled, send interval (ms), last send time (ms).
    public static final BoolSetting DEPLOYMENT_ENABLED = new BoolSetting("deployment.enabled", true);
    public static final LongSetting DEPLOYMENT_SEND_INTERVAL = new LongSetting("deployment.sendInterval", 0L);
    public static final LongSetting DEPLOYMENT_LAST_SEND = new LongSetting("deployment.lastSend", 0L);
    public static final BoolSetting AUTH_ENABLED = new BoolSetting("auth.enabled", false);
    public static final LongSetting AUTH_SEND_INTERVAL = new LongSetting("auth.sendInterval", 0L);
    public static final LongSetting AUTH_LAST_SEND = new LongSetting("auth.lastSend", 0L);
    public static final BoolSetting APPLOADS_ENABLED = new BoolSetting("appLoads.enabled", true);
    /**
     * 10000L here and in the other reporter intervals is 10 seconds, since these values are in
     * milliseconds.
     */
    public static final LongSetting APPLOADS_SEND_INTERVAL = new LongSetting("appLoads.sendInterval", 10000L);
    public static final LongSetting APPLOADS_LAST_SEND = new LongSetting("appLoads.lastSend", 0L);
    public static final BoolSetting BREADCRUMBS_ENABLED = new BoolSetting("breadcrumbs.enabled", true);
    public static final LongSetting BREADCRUMBS_SEND_INTERVAL = new LongSetting("breadcrumbs.sendInterval", 10000L);
    public static final LongSetting BREADCRUMBS_LAST_SEND = new LongSetting("breadcrumbs.lastSend", 0L);
    public static final BoolSetting USERFLOWS_ENABLED = new BoolSetting("userflows.enabled", true);
    public static final LongSetting USERFLOWS_SEND_INTERVAL = new LongSetting("userflows.sendInterval", 10000L);
    public static final LongSetting USERFLOWS_LAST_SEND = new LongSetting("userflows.lastSend", 0L);
    public static final BoolSetting NET_ENABLED = new BoolSetting("network.enabled", true);
    public static final LongSetting NET_SEND_INTERVAL = new LongSetting("network.sendInterval", 10000L);
    public static final LongSetting NET_LAST_SEND = new LongSetting("network.lastSend", 0L);
    public static final BoolSetting CRASH_ENABLED = new BoolSetting("crashes.enabled", true);
    public static final LongSetting CRASH_SEND_INTERVAL = new LongSetting("crashes.sendInterval", 0L);
    public static final LongSetting CRASH_LAST_SEND = new LongSetting("crashes.lastSend", 0L);
    public static final LongSetting PLUGIN_CRASH_LAST_SEND = new LongSetting("pluginCrashes.lastSend", 0L);
    public static final BoolSetting NDK_CRASH_SENDING_ENABLED = new BoolSetting("ndkCrashes.enabled", true);
    public static final BoolSetting NETWORK_ERROR_SENDING_ENABLED = new BoolSetting("networkErrors.enabled", true);

    // Tenant session flush.
    public static final LongSetting sendIntervalMillis = new LongSetting("tenant.sendInterval", 10000L);
    public static final LongSetting lastSendTimeMillis = new LongSetting("tenant.lastSend", 0L);
    public static final LongSetting SOFT_FAILURE_COUNT = new LongSetting("tenant.softFailureCount", 0L);
    public static final StringSetting orgId = new StringSetting("tenant.orgId", "");

    // Tenant persist flags: on once authenticated, off when tenant data is cleared.
    public static final BoolSetting shouldTrackAppLoad = new BoolSetting("tenant.appLoads", false);
    public static final BoolSetting shouldTrackBreadcrumbs = new BoolSetting("tenant.breadcrumbs", false);
    public static final BoolSetting shouldTrackUserFlows = new BoolSetting("tenant.userflows", false);
    public static final BoolSetting netErrorsEnabled = new BoolSetting("tenant.network", false);
    public static final BoolSetting crashesEnabled = new BoolSetting("tenant.crashes", false);
    /** When false, tenant events are tenant-only. */
    public static final BoolSetting shouldTrackHandledCrashes = new BoolSetting("localEvents.enabled", true);
    public static final BoolSetting userFlowsEnabled = new BoolSetting("userflows.tracking", true);
    public static final BoolSetting CRASH_CAPTURE_ENABLED = new BoolSetting("crashes.capture", true);

    // Sample rates, one per event kind.
    public static final FloatSetting BREADCRUMB_RATE = new FloatSetting("breadcrumbs.rate", 1.0f);
    public static final FloatSetting NETWORK_RATE = new FloatSetting("network.rate", 1.0f);
    public static final FloatSetting userFlowSampleRate = new FloatSetting("userflows.rate", 1.0f);
    public static final FloatSetting crashSampleRate = new FloatSetting("crashes.rate", 1.0f);
    public static final FloatSetting appLoadSampleRate = new FloatSetting("appLoads.rate", 1.0f);

    // Deployment lookup and access token.
    public static final BoolSetting DEPLOYMENT_LOOKUP_ENABLED = new BoolSetting("deployment.lookup", true);
    public static final BoolSetting ACCESS_TOKEN_REQUEST_ENABLED = new BoolSetting("auth.tokenRequest", true);
    /**
     * Both URLs default to null, so get returns null until a URL is stored, and set with null
     * returns them to that state by removing the key.
     */
    public static final StringSetting EVENTPROXY_URL = new StringSetting("deployment.eventProxyUrl", null);
    public static final StringSetting AUTH_URL = new StringSetting("deployment.authUrl", null);
    /**
     * 86400000 is one day, if read in milliseconds like the send intervals.
     */
    public static final LongSetting REFRESH_INTERVAL = new LongSetting("deployment.refreshInterval", 86400000L);

    // Protocol versions the server accepts, per event kind.
    public static final StringSetting CRASH_PROTOCOL_VERSIONS = new StringSetting("protocol.crashes", KNOWN_PROTOCOL_VERSIONS);
    public static final StringSetting CUSTOM_EVENT_PROTOCOL_VERSIONS = new StringSetting("protocol.breadcrumbs", KNOWN_PROTOCOL_VERSIONS);
    public static final StringSetting HANDLED_EXCEPTION_PROTOCOL_VERSIONS = new StringSetting("protocol.handledExceptions", KNOWN_PROTOCOL_VERSIONS);
    public static final StringSetting NETWORK_PROTOCOL_VERSIONS = new StringSetting("protocol.network", KNOWN_PROTOCOL_VERSIONS);
    public static final StringSetting USERFLOW_PROTOCOL_VERSIONS = new StringSetting("protocol.userflows", KNOWN_PROTOCOL_VERSIONS);
    public static final StringSetting APP_LOAD_PROTOCOL_VERSIONS = new StringSetting("protocol.appLoads", KNOWN_PROTOCOL_VERSIONS);

    // Generic events.
    public static final BoolSetting CACHING_ENABLED = new BoolSetting("tenant.enabled", false);
    public static final BoolSetting BREADCRUMB_DEDUP_ENABLED = new BoolSetting("tenant.breadcrumbs.dedup", false);
    public static final BoolSetting NETWORK_DEDUP_ENABLED = new BoolSetting("tenant.network.dedup", false);
    public static final BoolSetting NETWORK_MONITORING_ENABLED = new BoolSetting("network.monitoring", true);
    /**
     * 3600000 is one hour, if read in milliseconds.
     */
    public static final LongSetting DEFAULT_USERFLOW_TIMEOUT = new LongSetting("userflow.defaultTimeout", 3600000L);
    public static final StringSetting USERNAME = new StringSetting("user.name", null);
    public static final StringSetting APP_NAME = new StringSetting("app.name", null);

    /**
     * One file name for all instances; MODE_PRIVATE keeps the file readable only by this app.
     */
    public static final String PREFS_NAME = "com.crittercism.appsettings";

    private final SharedPreferences store;
    /**
     * CopyOnWriteArrayList lets set iterate over a snapshot, so a listener that adds another
     * listener while being notified causes no ConcurrentModificationException, and other threads
     * can register without locking.
     */
    private final List<SettingsListener> listeners = new CopyOnWriteArrayList<>();

    public AppSettings(final Context context) {
        // Android returns one shared SharedPreferences object per file name within a process, so
        // separate AppSettings objects see each other's writes; only their listener lists differ.
        this.store = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Called synchronously on the thread that called set, after the new value is already visible
     * through get.
     */
    public interface SettingsListener {
        void onSettingChanged(AppSettings settings, String key);
    }

    /** A key with its type and default value. */
    public abstract static class Setting<T> {
        public final String key;
        public final T defaultValue;

        /**
         * Package-private, so only classes in this package can define new setting types.
         */
        Setting(final String key, final T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        /** The stored value, or the default when none is stored. */
        public final T get(final SharedPreferences store) {
            // The contains check is what makes the default reachable; the fallbacks passed inside
            // read (false, 0L, 0f, null) are not the defaults. Example: with nothing stored,
            // APPLOADS_SEND_INTERVAL returns 10000L, not 0L.
            return store.contains(key) ? read(store) : defaultValue;
        }

        abstract T read(SharedPreferences store);

        /**
         * Only stages the value on the editor; set calls apply afterwards and never passes null
         * here.
         */
        abstract void write(SharedPreferences.Editor editor, T value);
    }

    public static final class BoolSetting extends Setting<Boolean> {
        public BoolSetting(final String key, final Boolean defaultValue) { super(key, defaultValue); }
        @Override Boolean read(final SharedPreferences store) { return store.getBoolean(key, false); }
        @Override void write(final SharedPreferences.Editor editor, final Boolean value) { editor.putBoolean(key, value); }
    }

    public static final class LongSetting extends Setting<Long> {
        public LongSetting(final String key, final Long defaultValue) { super(key, defaultValue); }
        @Override Long read(final SharedPreferences store) { return store.getLong(key, 0L); }
        @Override void write(final SharedPreferences.Editor editor, final Long value) { editor.putLong(key, value); }
    }

    public static final class FloatSetting extends Setting<Float> {
        public FloatSetting(final String key, final Float defaultValue) { super(key, defaultValue); }
        @Override Float read(final SharedPreferences store) { return store.getFloat(key, 0f); }
        @Override void write(final SharedPreferences.Editor editor, final Float value) { editor.putFloat(key, value); }
    }

    public static final class StringSetting extends Setting<String> {
        public StringSetting(final String key, final String defaultValue) { super(key, defaultValue); }
        @Override String read(final SharedPreferences store) { return store.getString(key, null); }
        @Override void write(final SharedPreferences.Editor editor, final String value) { editor.putString(key, value); }
    }

    /**
     * Writes made directly through this store skip set, so no listener is told about them.
     */
    public SharedPreferences getStore() {
        return store;
    }

    public <T> T get(final Setting<T> setting) {
        return setting.get(store);
    }

    /** Stores the value (null removes it, back to the default) and notifies the listeners. */
    public <T> void set(final Setting<T> setting, final T value) {
        final SharedPreferences.Editor editor = store.edit();
        // Removing the key instead of storing null lets get fall back to the default. Example:
        // setting DEPLOYMENT_ENABLED to null makes get return true again, and AUTH_URL to null
        // makes it return null.
        if (value == null) {
            editor.remove(setting.key);
        } else {
            setting.write(editor, value);
        }
        // apply updates the in-memory map at once and writes the file in the background, so
        // listeners that call get below already see the new value, and a failed disk write is not
        // reported to the caller.
        editor.apply();
        // Listeners run in the order they were added, and they are notified even when the new
        // value equals the old one.
        for (final SettingsListener listener : listeners) {
            listener.onSettingChanged(this, setting.key);
        }
    }

    public void addListener(final SettingsListener listener) {
        // There is no duplicate check, so a listener added twice is notified twice for each
        // change.
        listeners.add(listener);
    }
}
