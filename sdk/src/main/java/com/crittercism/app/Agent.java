/*
 * Holds everything that one SDK start needs and serves the public API through package methods that
 * Crittercism calls. Every event source writes into a file-backed Repository. One DataReporter per
 * store, registered by reporter(), reads that store and uploads it, guided by an enabled, an
 * interval and a last-send setting. The same stores go to the TenantController, which builds its
 * own reporters. Several API methods queue their work on the single-threaded data executor. As a
 * result, events are stored in call order, and the flush from sendNow runs after every event
 * queued before it.
 */
package com.crittercism.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Process;
import android.os.SystemClock;

import com.crittercism.app.AppSettings.BoolSetting;
import com.crittercism.app.AppSettings.LongSetting;
import com.crittercism.internal.ActivityBreadcrumbTracker;
import com.crittercism.internal.ActivityTracker;
import com.crittercism.internal.AppLoadEvent;
import com.crittercism.internal.AppLoadEventBuilder;
import com.crittercism.internal.AppVersion;
import com.crittercism.internal.AuthStateManager;
import com.crittercism.internal.Breadcrumb;
import com.crittercism.internal.BreadcrumbEventFormatter;
import com.crittercism.internal.CrashEventFormatter;
import com.crittercism.internal.CrashPreferences;
import com.crittercism.internal.CrashReport;
import com.crittercism.internal.DataReporter;
import com.crittercism.internal.DeviceInfo;
import com.crittercism.internal.EndpointConfig;
import com.crittercism.internal.EndpointLogger;
import com.crittercism.internal.ErrorScriptLoader;
import com.crittercism.internal.ErrorStatus;
import com.crittercism.internal.ExceptionEvent;
import com.crittercism.internal.HandledExceptionFormatter;
import com.crittercism.internal.HandledExceptionReporter;
import com.crittercism.internal.HttpConnector;
import com.crittercism.internal.IsoClock;
import com.crittercism.internal.JavaScriptException;
import com.crittercism.internal.LastLocation;
import com.crittercism.internal.Logger;
import com.crittercism.internal.NamedExecutor;
import com.crittercism.internal.NdkCrashEvent2;
import com.crittercism.internal.NdkCrashRequestBuilder;
import com.crittercism.internal.NdkCrashSender;
import com.crittercism.internal.NetErrorRecord;
import com.crittercism.internal.NetEventRecord;
import com.crittercism.internal.NetworkChangeTracker;
import com.crittercism.internal.NetworkErrorRequestBuilder;
import com.crittercism.internal.NetworkEventRequestBuilder;
import com.crittercism.internal.NetworkMonitor;
import com.crittercism.internal.NetworkStartRunnable;
import com.crittercism.internal.OkHttpInstrumentation;
import com.crittercism.internal.OptOutChecker;
import com.crittercism.internal.PermissionChecker;
import com.crittercism.internal.Repository;
import com.crittercism.internal.RequestBuilder;
import com.crittercism.internal.SessionManager;
import com.crittercism.internal.SplitStackTraceException;
import com.crittercism.internal.TelemetrySDKDelegateImpl;
import com.crittercism.internal.TenantController;
import com.crittercism.internal.TokenManager;
import com.crittercism.internal.UemAttributeProvider;
import com.crittercism.internal.UncaughtCrashHandler;
import com.crittercism.internal.UserFlowEvent;
import com.crittercism.internal.UserFlowEventBuilder;
import com.crittercism.internal.UserflowManager;
import com.crittercism.uemprovider.UemInfo;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.net.ssl.SSLSocketFactory;

/**
 * The running SDK, created by {@link Crittercism#initialize}. It builds the core objects in the
 * order the code needs: the app version, the device info (with its device id store and session
 * settings), then the settings.
 * After them: the executors, the generic stores, the hosts, the connector, the network monitor,
 * one reporter per generic store, the opt-out, the tenant layer and its auth wiring, the network
 * recording, the trackers, the userflow manager, the crash handler, the script loader, the NDK
 * sender, then the session-start breadcrumb and the app load of this start.
 */
public final class Agent {
    // The stores keep their events in files, so they outlive the process.
    private static final boolean IN_MEMORY = false;

    /**
     * Always the application context of the argument; the cast of application relies on it being
     * an Application.
     */
    public final Context context;
    public final String appId;
    public final CrittercismConfig config;
    public final AppVersion appVersion;
    public final DeviceInfo deviceInfo;
    public final AppSettings settings;

    public final Application application;
    public final long sessionStartMillis;
    // The crash of the previous run, or null.
    public final CrashData lastCrash;
    // Schedules the sends and stores the events, one task at a time.
    public final ScheduledExecutorService dataExecutor;
    // Runs the uploads and the network monitor's listeners.
    public final ScheduledExecutorService backgroundExecutor;

    public final Repository<AppLoadEvent> appLoadStore;
    public final Repository<Breadcrumb> breadcrumbStore;
    public final Repository<UserFlowEvent> userflowStore;
    public final Repository<NetEventRecord> netEventStore;
    public final Repository<NetErrorRecord> netErrorStore;
    public final Repository<CrashReport> crashStore;
    public final Repository<CrashReport> exceptionStore;
    public final Repository<ExceptionEvent> pluginCrashStore;
    public final Repository<NdkCrashEvent2> ndkCrashStore;

    public final EndpointConfig endpoints;
    public final HttpConnector httpConnector;
    public final NetworkMonitor networkMonitor;
    public final ConnectivityManager connectivityManager;
    // The generic reporters, one per generic store.
    public final List<DataReporter> reporters = new LinkedList<>();

    public final TenantController tenant;
    public final SessionManager sessionManager;
    public final EndpointLogger endpointLogger;
    public final OkHttpInstrumentation okHttpInstrumentation;
    public final ActivityTracker activityTracker;
    public final ActivityBreadcrumbTracker activityBreadcrumbTracker;
    public final NetworkChangeTracker networkChangeTracker;
    public final UserflowManager userflowManager;
    public final UncaughtCrashHandler crashHandler;
    public final ErrorScriptLoader errorScriptLoader;
    // The native crash handler writes its dump here; "com.crittercism" lets the dump be deleted.
    public final File ndkDumpDirectory;
    public final NdkCrashSender ndkCrashSender;

    public Agent(final Context context, final String appId, final CrittercismConfig config) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.config = config;
        this.appVersion = new AppVersion(this.context, config);
        this.deviceInfo = new DeviceInfo(appVersion, this.context, appId);
        this.settings = new AppSettings(this.context);
        this.application = (Application) this.context;
        // Wall-clock time at construction. It dates the session-start breadcrumb, and every crash
        // and exception builder here receives it.
        this.sessionStartMillis = IsoClock.INSTANCE.currentMillis();
        // Read before this Agent installs its crash handler, so it can only hold what an earlier
        // run stored.
        this.lastCrash = CrashPreferences.loadLastCrash(this.context);

        // Each executor has exactly one thread, so tasks on the same executor never overlap and
        // run in submission order.
        dataExecutor = executor("crittercism-data");
        backgroundExecutor = executor("crittercism-background");

        // IN_MEMORY is false, so these stores are file-backed and what a crashing run queued is
        // still there at the next start.
        appLoadStore = AppLoadEvent.createGenericStore(this.context, IN_MEMORY);
        breadcrumbStore = Breadcrumb.createGenericStore(this.context, IN_MEMORY);
        userflowStore = UserFlowEvent.genericQueue(this.context, IN_MEMORY);
        netEventStore = NetEventRecord.genericQueue(this.context, IN_MEMORY);
        netErrorStore = NetErrorRecord.genericQueue(this.context, IN_MEMORY);
        crashStore = CrashReport.crashesQueue(this.context, IN_MEMORY);
        exceptionStore = CrashReport.exceptionsQueue(this.context, IN_MEMORY);
        pluginCrashStore = ExceptionEvent.genericQueue(this.context, IN_MEMORY);
        ndkCrashStore = NdkCrashEvent2.createStore(this.context, IN_MEMORY);

        endpoints = new EndpointConfig();
        // Each URL is null when its host is unset or invalid, as url() decides, and the uploads
        // wait in that case.
        endpoints.baseUrl = url(config.getEventHost());
        endpoints.deploymentLookupUrl = url(config.getDeploymentHost());
        httpConnector = new HttpConnector();
        // HttpsURLConnection refuses a null factory.
        httpConnector.sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // The monitor runs its listeners on the background executor, not on the data thread.
        networkMonitor = new NetworkMonitor(backgroundExecutor);
        // Without ACCESS_NETWORK_STATE this stays null, and every reporter receives null. The test
        // apps declare the permission.
        connectivityManager = PermissionChecker.hasPermission(this.context, Manifest.permission.ACCESS_NETWORK_STATE)
                ? (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;

        // Each call appends one reporter to reporters. Net events and net errors share the NET
        // keys. The crash, exception, plug-in and NDK stores share CRASH_ENABLED and
        // CRASH_SEND_INTERVAL, and only plug-in crashes have their own last-send key.
        reporter(appLoadStore, new AppLoadEventBuilder(deviceInfo), "GENERIC-APPLOADS",
                AppSettings.APPLOADS_ENABLED, AppSettings.APPLOADS_SEND_INTERVAL, AppSettings.APPLOADS_LAST_SEND);
        reporter(breadcrumbStore, new BreadcrumbEventFormatter(deviceInfo, settings), "GENERIC-BC",
                AppSettings.BREADCRUMBS_ENABLED, AppSettings.BREADCRUMBS_SEND_INTERVAL, AppSettings.BREADCRUMBS_LAST_SEND);
        reporter(userflowStore, new UserFlowEventBuilder(deviceInfo, settings), "GENERIC-UF",
                AppSettings.USERFLOWS_ENABLED, AppSettings.USERFLOWS_SEND_INTERVAL, AppSettings.USERFLOWS_LAST_SEND);
        reporter(netEventStore, new NetworkEventRequestBuilder(deviceInfo, settings), "GENERIC-NET-EVENTS",
                AppSettings.NET_ENABLED, AppSettings.NET_SEND_INTERVAL, AppSettings.NET_LAST_SEND);
        reporter(netErrorStore, new NetworkErrorRequestBuilder(deviceInfo, settings), "GENERIC-NET-ERRORS",
                AppSettings.NET_ENABLED, AppSettings.NET_SEND_INTERVAL, AppSettings.NET_LAST_SEND);
        reporter(crashStore, new CrashEventFormatter(deviceInfo, settings), "GENERIC-CRASH",
                AppSettings.CRASH_ENABLED, AppSettings.CRASH_SEND_INTERVAL, AppSettings.CRASH_LAST_SEND);
        reporter(exceptionStore, new HandledExceptionFormatter(deviceInfo, settings), "GENERIC-EXCEPTIONS",
                AppSettings.CRASH_ENABLED, AppSettings.CRASH_SEND_INTERVAL, AppSettings.CRASH_LAST_SEND);
        reporter(pluginCrashStore, new HandledExceptionReporter(deviceInfo, settings), "GENERIC-PLUGIN-CRASH",
                AppSettings.CRASH_ENABLED, AppSettings.CRASH_SEND_INTERVAL, AppSettings.PLUGIN_CRASH_LAST_SEND);
        reporter(ndkCrashStore, new NdkCrashRequestBuilder(deviceInfo), "GENERIC-NDK-CRASH",
                AppSettings.CRASH_ENABLED, AppSettings.CRASH_SEND_INTERVAL, AppSettings.CRASH_LAST_SEND);
        // The opt-out flag is read once from its persisted store and applied to every generic
        // reporter before the tenant layer exists.
        final boolean optedIn = !new OptOutChecker(this.context).isOptedOut();
        for (final DataReporter reporter : reporters) {
            reporter.setOptedIn(optedIn);
        }

        // The generic stores are the queues that hold events until a tenant is authenticated.
        tenant = new TenantController(application, backgroundExecutor, dataExecutor, settings, deviceInfo,
                endpoints, httpConnector, IN_MEMORY, networkMonitor, appLoadStore, breadcrumbStore,
                userflowStore, netEventStore, netErrorStore, crashStore, pluginCrashStore, config);
        // The token manager first: the auth state may ask it for a token at once. Telemetry before
        // the auth state, which may stop and start it.
        TokenManager.INSTANCE.setTenant(tenant);
        TelemetrySDKDelegateImpl.initialize(this.context, appId, tenant);
        AuthStateManager.INSTANCE.setTenant(tenant);
        // Builds the tenant reporters; later data-executor tasks find them built.
        dataExecutor.execute(new NetworkStartRunnable(tenant));

        // The session manager filters network calls by the config's excluded and allowed URL
        // patterns, then stores them in the net event and error stores on the data executor.
        sessionManager = new SessionManager.Builder()
                .setExecutor(dataExecutor)
                .setExcludedPatterns(config.getExcludedUrlPatterns())
                .setAllowedPatterns(config.getAllowedUrlPatterns())
                .setEventStore(netEventStore)
                .setNetworkErrorStore(netErrorStore)
                .setDeviceInfo(deviceInfo)
                .setSettings(settings)
                .build();
        sessionManager.setHook(tenant, true);
        endpointLogger = new EndpointLogger(sessionManager, this.context);
        // Both the manual logging path and the OkHttp path end in the same endpoint logger, so
        // both follow the same URL rules.
        okHttpInstrumentation = new OkHttpInstrumentation(endpointLogger);

        // Each tracker registers itself last in its constructor.
        activityTracker = new ActivityTracker(application, deviceInfo);
        activityBreadcrumbTracker = new ActivityBreadcrumbTracker(application, deviceInfo, dataExecutor,
                breadcrumbStore, settings, tenant);
        networkChangeTracker = new NetworkChangeTracker(this.context, deviceInfo, dataExecutor, breadcrumbStore,
                settings, tenant);
        userflowManager = new UserflowManager(application, dataExecutor, userflowStore, deviceInfo, settings, tenant);

        // The current default handler is captured before it is replaced, so crashes still reach it
        // after this handler has handled them.
        crashHandler = new UncaughtCrashHandler(Thread.getDefaultUncaughtExceptionHandler(), this.context,
                deviceInfo, settings, crashStore, userflowManager, tenant, sessionStartMillis);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // Built after the session manager, which it receives together with this Agent.
        errorScriptLoader = new ErrorScriptLoader(this, sessionManager, this.context);

        // The directory is files/com.crittercism/ndk_dumps under the app's files directory.
        ndkDumpDirectory = new File(new File(this.context.getFilesDir(), "com.crittercism"), "ndk_dumps");
        ndkCrashSender = new NdkCrashSender(deviceInfo, ndkCrashStore, dataExecutor, settings);
        ndkCrashSender.dumpDirectory = ndkDumpDirectory;
        // listFiles returns null when the directory is missing or cannot be read. The sender is
        // queued only when at least one file is present.
        final File[] dumps = ndkDumpDirectory.listFiles();
        if (dumps != null && dumps.length > 0) {
            dataExecutor.execute(ndkCrashSender);
        }

        // Queued before the app load, so on the single data thread the session-start breadcrumb is
        // stored first.
        final Breadcrumb.Builder sessionStart =
                Breadcrumb.createSessionStart(deviceInfo, settings, new Date(sessionStartMillis));
        dataExecutor.execute(() -> networkChangeTracker.persistBreadcrumb(sessionStart));
        dataExecutor.execute(this::persistAppLoad);
        if (!userflowManager.appLoadDisabled) {
            // From the start of the process to the end of this start.
            final long now = IsoClock.INSTANCE.currentMillis();
            // This is the time the process has been running. For example, an uptime of 5000 ms
            // with a process start at 3800 ms gives 1200, so the flow starts 1200 ms before now.
            final long processMillis = SystemClock.uptimeMillis() - Process.getStartUptimeMillis();
            userflowManager.recordAppLoad("App Load", new Date(now - processMillis), new Date(now));
        }
    }

    private static ScheduledExecutorService executor(final String name) {
        // A core pool size of 1 gives the single thread, and the name labels it.
        return new NamedExecutor(new ScheduledThreadPoolExecutor(1, new NamedExecutor.ThreadNameFactory(name)), name);
    }

    /**
     * A host that is not set or not a URL leaves its uploads waiting.
     */
    private static URL url(final String host) {
        try {
            // An unset host, such as a missing system property, ends here as a logged warning and
            // a null URL, not as an exception.
            return EndpointConfig.parseUrl(host);
        } catch (EndpointConfig.EndpointException e) {
            Logger.warn("no valid host: " + host);
            return null;
        }
    }

    private void reporter(final Repository store, final RequestBuilder builder, final String name,
                          final BoolSetting enabledKey, final LongSetting intervalKey,
                          final LongSetting lastSendKey) {
        // All reporters share the endpoints, both executors, the connector and the settings. They
        // differ only in store, builder, name and the three setting keys.
        final DataReporter reporter = new DataReporter(endpoints, dataExecutor, backgroundExecutor, httpConnector,
                store, builder, name, settings, enabledKey, intervalKey, lastSendKey);
        // Cellular use comes from the config. The connectivity manager may be null, as set above.
        reporter.setCellularAllowed(config.allowsCellularAccess());
        reporter.setConnectivityManager(connectivityManager);
        reporters.add(reporter);
    }

    /**
     * One generic app load per start; the tenant's is submitted once a tenant is authenticated.
     */
    private void persistAppLoad() {
        // Runs on the data executor after the session-start breadcrumb.
        final AppLoadEvent appLoad = new AppLoadEvent.AppLoadEventBuilder()
                .withSession(deviceInfo)
                .withAppSettings(settings)
                .build();
        // The sample rate is read from the settings when the event is stored, not when the Agent
        // is built.
        appLoad.rate = AppSettings.appLoadSampleRate.get(settings.getStore());
        appLoadStore.add(appLoad);
        Logger.debug("persisted: generic app load: " + appLoad.uuid);
        // Asks the tenant layer for its own app load once the generic one is stored.
        tenant.requestAppLoad(false);
    }

    // --- the jobs of the public API ---

    void leaveBreadcrumb(final String message) {
        // The builder is made on the caller's thread. It is persisted on the data thread, in the
        // order of the calls.
        final Breadcrumb.Builder builder = Breadcrumb.createWithMessage(deviceInfo, settings, message);
        // Kept by the tracker's rule: the tenant layer, and the generic store unless both tenant flags are on.
        dataExecutor.execute(() -> networkChangeTracker.persistBreadcrumb(builder));
    }

    /**
     * A null URL and a null error both pass through as null, and a non-null exception is wrapped
     * in an ErrorStatus.
     */
    void logNetworkRequest(final String method, final URL url, final long latencyMillis, final long bytesRead,
                           final long bytesSent, final int responseCode, final Exception error) {
        // Same argument order as the OkHttp interceptor.
        endpointLogger.logEndpoint(method, url == null ? null : url.toString(), latencyMillis, bytesRead, bytesSent,
                responseCode, error == null ? null : new ErrorStatus(error));
    }

    /**
     * Flushes the generic reporters after the events already handed to the data executor, and the
     * tenant reporters.
     */
    void sendNow() {
        // The flush is queued, not run directly, so every event queued by earlier API calls is
        // stored before the reporters send. The tenant flush is requested right away.
        dataExecutor.execute(() -> {
            for (final DataReporter reporter : reporters) {
                reporter.scheduleImmediateSend();
            }
        });
        tenant.requestSessionFlush();
    }

    /**
     * Kept across starts; applied to the generic and the tenant reporters.
     */
    void setOptOutStatus(final boolean optOut) {
        // The flag is persisted at once, so getOptOutStatus reports it immediately. The reporters
        // change on the data thread, after any events already queued there.
        new OptOutChecker(context).setOptedOut(optOut);
        dataExecutor.execute(() -> {
            for (final DataReporter reporter : reporters) {
                reporter.setOptedIn(!optOut);
            }
            // Runs on the data thread, after the NetworkStartRunnable queued in the constructor
            // has built the tenant reporters.
            for (final DataReporter reporter : tenant.reporters) {
                reporter.setOptedIn(!optOut);
            }
        });
    }

    boolean getOptOutStatus() {
        // Reads the persisted flag each time, not the state of the reporters.
        return new OptOutChecker(context).isOptedOut();
    }

    void setUsername(final String username) {
        // Stored in the settings that the formatters receive. The example tests see it as
        // user_name on the events that follow.
        settings.set(AppSettings.USERNAME, username);
    }

    void setLastLocation(final Location location) {
        // A null location clears the stored one, so later network events carry no coordinates.
        LastLocation.setLastLocation(location);
    }

    void logHandledException(final Throwable throwable) {
        // The timestamp is taken on the caller's thread, so the event carries the time of the
        // call, not the time it was stored.
        final long timestamp = IsoClock.INSTANCE.currentMillis();
        dataExecutor.execute(() -> {
            final CrashReport exception = new CrashReport.Builder()
                    .withDeviceInfo(deviceInfo)
                    .withSettings(settings)
                    .withThrowable(throwable)
                    .withErredThread(sessionStartMillis)
                    .withTimestamp(timestamp)
                    .createEvent();
            // The exception store is separate from the crash store but shares the CRASH settings,
            // with its own GENERIC-EXCEPTIONS reporter.
            exceptionStore.add(exception);
            Logger.debug("persisted: generic handled exception: \"" + exception.errorName + "\", " + exception.uuid);
        });
    }

    /**
     * A crash of a script or another platform: kept as an unhandled ExceptionEvent for the
     * generic upload and handed to the tenant layer.
     */
    void logPluginCrash(final String errorName, final String message, final String stack, final int platformCode) {
        // Prints the script's own stack lines as the app gave them, not Java frames built around them.
        final JavaScriptException throwable =
                new SplitStackTraceException(errorName, message, JavaScriptException.nullToEmpty(stack));
        // Taken before queueing, so the generic event and the tenant submission carry the same
        // time.
        final long timestamp = IsoClock.INSTANCE.currentMillis();
        dataExecutor.execute(() -> {
            final ExceptionEvent crash = ExceptionEvent.newBuilder()
                    .withDeviceInfo(deviceInfo)
                    .withSettings(settings)
                    .withThrowable(throwable)
                    .withErredThread(sessionStartMillis)
                    .withTimestamp(timestamp)
                    .build();
            // The crash sample rate is read when the event is stored. Handled is forced to false
            // whatever the builder set.
            crash.rate = AppSettings.crashSampleRate.get(settings.getStore());
            crash.handled = false;
            crash.developmentPlatform = platformCode;
            pluginCrashStore.add(crash);
            Logger.debug("persisted: generic plugin crash: \"" + crash.exceptionName + "\", " + crash.uuid);
        });
        // Called on the caller's thread with an empty thread map, so no other threads' stacks go
        // with it.
        tenant.submitPluginCrash(throwable, timestamp, new HashMap<Thread, StackTraceElement[]>(),
                sessionStartMillis, platformCode);
    }

    void beginUserFlow(final String name) {
        // Tenant-scoped, so the flow also reaches the tenant once one is authenticated.
        userflowManager.beginUserflow(name, true);
    }

    void endUserFlow(final String name) {
        // The end time is now, in wall-clock time. Failing a flow passes null instead.
        userflowManager.endUserflow(name, IsoClock.INSTANCE.currentMillis());
    }

    void failUserFlow(final String name) {
        userflowManager.failUserflow(name, null);
    }

    void recordUserFlow(final String name, final Date start, final Date end) {
        // Recording a flow under the name of a running flow leaves that running flow in place, to
        // be ended on its own.
        userflowManager.recordUserflow(name, start, end);
    }

    void setUemInfo(final UemInfo uemInfo) {
        // Stored in a shared singleton, not in this Agent.
        UemAttributeProvider.INSTANCE.setUemInfo(uemInfo);
    }
}
