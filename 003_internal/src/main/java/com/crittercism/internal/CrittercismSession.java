package com.crittercism.internal;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.crittercism.tenantgate.CrittercismTenantGate;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import com.crittercism.app.AppSettings;

/**
 * Holds the tenant event queues, the uploaders that drain them, and the failure state that decides
 * whether tenant events are kept, disabled or moved into the backup queues.
 */
public final class CrittercismSession {
    Application application;

    ScheduledExecutorService sessionExecutor;
    public ScheduledExecutorService dataExecutor;

    public AppSettings config;
    public DeviceInfo deviceInfo;
    public TokenProvider tokenManager;

    EndpointConfig networkClient;
    HttpConnector reporters;

    boolean wifiOnly;
    final NetworkMonitor networkMonitor;
    ConnectivityManager connectivityManager;

    /**
     * StartupTask fills this list. It stays empty if the reporters could not be set up, and then
     * pauseUploaders and flushSessionData reach no uploader.
     */
    List<DataSender> uploaders = new LinkedList<DataSender>();

    // backup queues: on a hard failure every event that is not tenant-only
    // is moved from the tenant queues into these queues (see convertToHardFailure)
    final Repository<Breadcrumb> breadcrumbBackupQueue;
    final Repository<UserFlowEvent> userflowBackupQueue;
    final Repository<NetworkErrorEvent> netErrorBackupQueue;
    final Repository<NetworkEvent> netEventBackupQueue;
    final Repository<AppLoadEvent> appLoadBackupQueue;
    final Repository<CrashReport> crashBackupQueue;
    final Repository<ExceptionEvent> pluginCrashBackupQueue;

    Repository<QueuedEvent> deploymentLookupQueue;
    Repository<AccessTokenEvent> accessTokenQueue;
    Repository<AppLoadEvent> appLoadQueue;
    Repository<Breadcrumb> breadcrumbQueue;
    Repository<UserFlowEvent> userflowQueue;
    Repository<NetworkErrorEvent> netErrorQueue;
    Repository<NetworkEvent> netEventQueue;
    Repository<CrashReport> crashQueue;
    Repository<ExceptionEvent> pluginCrashQueue;

    /**
     * These stay null until StartupTask registers them. They remain null when StartupTask returns
     * early because there is no reporter.
     */
    public DataSender  crashUploader;
    public DataSender  pluginCrashUploader;

    /**
     * The first requestAppLoad call sets this. Later calls see true and return without changing
     * tenantOnly.
     */
    public final AtomicBoolean appLoadRequested;
    /**
     * Holds at most one userflow waiting to be persisted. flushPendingUserflow takes it and clears
     * it in one atomic step.
     */
    public final AtomicReference<UserFlowEvent.UserFlowEventBuilder> pendingUserflow;
    
    // when set to true, persisted app loads are marked as tenant-only
    volatile boolean tenantOnly;

    /**
     * In-memory copy of Config.SOFT_FAILURE_COUNT. StartupTask loads it from config, and every
     * change here is written back, so the count carries across restarts.
     */
    final AtomicLong softFailureCount;
    /**
     * Set when a refresh token request is sent. Within this class only disableTenantEvents clears
     * it, which lets a later TokenRequestTask send again.
     */
    final AtomicBoolean tokenRequestInProgress;
    final AtomicReference<TokenClaims> accessTokenRef;

    public CrittercismSession(Application application,
                              ScheduledExecutorService sessionExecutor,
                              ScheduledExecutorService dataExecutor,
                              AppSettings config,
                              DeviceInfo deviceInfo,
                              EndpointConfig networkClient,
                              HttpConnector reporters,
                              boolean useMemoryPersist,
                              boolean wifiOnly,
                              NetworkMonitor connectability,
                              Repository<AppLoadEvent> appLoadBackupQueue,
                              Repository<Breadcrumb> breadcrumbBackupQueue,
                              Repository<UserFlowEvent> userflowBackupQueue,
                              Repository<NetworkEvent> netEventBackupQueue,
                              Repository<NetworkErrorEvent> netErrorBackupQueue,
                              Repository<CrashReport> crashBackupQueue,
                              Repository<ExceptionEvent> pluginCrashBackupQueue) {
        this.application = application;
        this.sessionExecutor = sessionExecutor;
        this.dataExecutor = dataExecutor;
        this.config = config;
        this.deviceInfo = deviceInfo;
        this.networkClient = networkClient;
        this.reporters = reporters;
        this.wifiOnly = wifiOnly;
        this.networkMonitor = connectability;

        appLoadRequested = new AtomicBoolean(false);
        pendingUserflow = new AtomicReference<UserFlowEvent.UserFlowEventBuilder>();
        
        softFailureCount = new AtomicLong(0L);
        tokenRequestInProgress = new AtomicBoolean(false);
        accessTokenRef = new AtomicReference<TokenClaims>();

        tokenManager = new TokenProvider(CrittercismSession.this);

        // The deployment lookup and access token queues hold one event each and are always in
        // memory, whatever useMemoryPersist says.
        deploymentLookupQueue = new InMemoryEventStore<QueuedEvent>(1);
        accessTokenQueue = new InMemoryEventStore<AccessTokenEvent>(1);

        // Capacities differ by backend (in memory vs on disk): app loads 10 vs 10, breadcrumbs and
        // network queues 100 vs 250, userflows 5 vs 50, crashes 1 vs 5.
        appLoadQueue = useMemoryPersist ?
                new InMemoryEventStore<AppLoadEvent>(10):
                new FileEventStore<AppLoadEvent>(application,
                        "tenant_app_loads",
                        new AppLoadEvent.AppLoadEventSerializer(),
                        10);

        breadcrumbQueue = useMemoryPersist ?
                new InMemoryEventStore<Breadcrumb>(100):
                new FileEventStore<Breadcrumb>(application,
                        "tenant_breadcrumbs",
                        new Breadcrumb.BreadcrumbSerializer(),
                        250);

        userflowQueue = useMemoryPersist ?
                new InMemoryEventStore<UserFlowEvent>(5):
                new FileEventStore<UserFlowEvent>(application,
                        "tenant_userflows",
                        new UserFlowEvent.UserFlowSerializer(),
                        50);

        netErrorQueue = useMemoryPersist ?
                new InMemoryEventStore<NetworkErrorEvent>(100):
                new FileEventStore<NetworkErrorEvent>(application,
                        "tenant_net_errors",
                        new NetworkErrorEvent.NetworkErrorEventSerializer(),
                        250);

        netEventQueue = useMemoryPersist ?
                new InMemoryEventStore<NetworkEvent>(100):
                new FileEventStore<NetworkEvent>(application,
                        "tenant_net_events",
                        new NetworkEvent.NetworkEventSerializer(),
                        250);

        crashQueue = useMemoryPersist ?
                new InMemoryEventStore<CrashReport>(1):
                new FileEventStore<CrashReport>(application,
                        "tenant_crashes",
                        new CrashReport.Parser(),
                        5);

        pluginCrashQueue = useMemoryPersist ?
                new InMemoryEventStore<ExceptionEvent>(1):
                new FileEventStore<ExceptionEvent>(application,
                        "tenant_plugin_crashes",
                        new ExceptionEvent.ExceptionEventSerializer(),
                        5);

        // The caller supplies the backup queues; this class never creates them.
        // convertToHardFailure is what fills them.
        this.breadcrumbBackupQueue = breadcrumbBackupQueue;
        this.userflowBackupQueue = userflowBackupQueue;
        this.netErrorBackupQueue = netErrorBackupQueue;
        this.netEventBackupQueue = netEventBackupQueue;
        this.appLoadBackupQueue = appLoadBackupQueue;
        this.crashBackupQueue = crashBackupQueue;
        this.pluginCrashBackupQueue = pluginCrashBackupQueue;

    }

    // requests a new refresh token from the tenant gate when the current one is due
    final static class TokenRequestTask implements Runnable {
        final CrittercismSession session;

        public TokenRequestTask(final CrittercismSession session) {
            this.session = session;
        }

        /**
         * Does nothing unless the token manager reports that a refresh is due.
         */
        public final void run() {
            if (session.tokenManager.isRefreshDue()) {
                try {
                    // The tenant gate is optional at runtime. Probing with Class.forName first
                    // turns a missing gate into a ClassNotFoundException caught here, instead of a
                    // NoClassDefFoundError at the call below, which the Exception catch would not
                    // handle.
                    Class.forName("com.crittercism.tenantgate.CrittercismTenantGate");
                    Logger.info("found tenant gate");

                    // only one token request may be in flight at a time
                    if (!session.tokenRequestInProgress.getAndSet(true)) {
                        Logger.info("requesting new token");
                        new RefreshTokens();
                        // After this the in-flight flag stays true until disableTenantEvents
                        // clears it, so further due refreshes log and skip.
                        CrittercismTenantGate.requestRefreshToken(session.application);
                    } else {
                        Logger.info("token request already in progress. new request will not be sent.");
                    }
                } catch (ClassNotFoundException e) {
                    Logger.info("no tenant gate found");

                    // without a tenant gate the tenant layer fails hard
                    session.convertToHardFailure();
                } catch (Exception e) {
                    Logger.info("Exception in tenant gate initialization: " + e.getClass().getName());
                    Logger.error(e);

                    // a broken tenant gate makes the tenant layer fail hard
                    session.convertToHardFailure();
                }
            } else {
                Logger.info("current token still valid, not requesting token");
            }
        }

    }

    // asks every uploader to schedule a send
    public final void pauseUploaders() {
        for (DataSender uploader : uploaders) {
            uploader.scheduleSend();
        }
    }

    /**
     * Runs the refresh check on dataExecutor rather than the caller's thread. It is called on
     * every network availability change.
     */
    public final void requestToken() {
        dataExecutor.submit(new TokenRequestTask(this));
    }

    // sends all queued data right away once the send interval has elapsed
    public synchronized final void flushSessionData() {

        // synchronized covers only building and submitting this task. The send itself happens
        // later on dataExecutor.
        Runnable flushNow = new Runnable() {

              public final void run() {

                  long  thetimetilSend = IsoClock.remainingMillis( config.get(AppSettings.sendIntervalMillis),
                          config.get(AppSettings.lastSendTimeMillis) );

                  Logger.warn(" flushSessionData timeTillNextSend " + thetimetilSend);
                  // Sends only when the interval has fully elapsed and timeTillNextSend returns 0.
                  // Otherwise this flush does nothing; it is not deferred.
                  if (0  == thetimetilSend) {
                      // The send time is recorded before sending, so a second flush within the
                      // same interval sees a non-zero wait and skips.
                      config.set(AppSettings.lastSendTimeMillis,System.currentTimeMillis());
                      for (DataSender uploader : uploaders) {
                          // A failure in one uploader is logged and the loop continues, so the
                          // remaining uploaders still send.
                          try {
                              uploader.scheduleImmediateSend();
                          }catch (InterruptedException ex) {
                              Logger.warn(ex);
                          }catch (ExecutionException ex) {
                              Logger.warn(ex);
                          }
                      }
                  }

              }
        };

        Logger.warn(" flushSessionData dataExecutor  submit");
        dataExecutor.submit(flushNow);


    }

    /**
     * Records one soft failure on dataExecutor. This disables tenant events, or escalates to a
     * hard failure on every third failure.
     */
    public final void handleSoftFailure() {
        dataExecutor.submit(new Runnable() {
            public final void run() {
                // failureNumber is the count before this failure, while config stores the count
                // after it. Counts 0 and 1 only disable tenant events. At 2, 2 % 3 == 2 escalates,
                // and convertToHardFailure later resets the count to 0, so the cycle starts over.
                long failureNumber = softFailureCount.getAndIncrement();
                config.set(AppSettings.SOFT_FAILURE_COUNT, failureNumber + 1L);
                Logger.debug("soft failure number " + failureNumber);
                // every third soft failure is escalated to a hard failure
                if (failureNumber % 3L != 0L && failureNumber % 3L != 1L) {
                    Logger.debug("soft failure turned into hard failure");
                    // convertToHardFailure disables tenant events itself, so returning here skips
                    // nothing.
                    convertToHardFailure();
                    return;
                }
                disableTenantEvents();
            }
        });
    }

    /**
     * The work is submitted to dataExecutor, so it runs after tasks already queued there, and the
     * caller returns before any queue is moved.
     */
    public final void convertToHardFailure() {
        dataExecutor.submit(new Runnable() {
            public final void run() {
                // Flags go off first so that persist tasks running after this one find them
                // disabled and do not refill the tenant queues.
                disableTenantEvents();
                moveToBackup(appLoadQueue, appLoadBackupQueue);
                moveToBackup(breadcrumbQueue, breadcrumbBackupQueue);
                moveToBackup(userflowQueue, userflowBackupQueue);
                moveToBackup(netEventQueue, netEventBackupQueue);
                moveToBackup(netErrorQueue, netErrorBackupQueue);
                moveToBackup(crashQueue, crashBackupQueue);
                moveToBackup(pluginCrashQueue, pluginCrashBackupQueue);
                // Zeroing the counter makes the next escalation happen on the third soft failure
                // again.
                softFailureCount.set(0L);
                config.set(AppSettings.SOFT_FAILURE_COUNT, 0L);
            }
        });
    }

    // empties the queue; events that are not tenant-only go to the backup queue
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T extends BaseEvent2> void moveToBackup(Repository<T> queue, Repository<T> backupQueue) {
        // Every event leaves the tenant queue. Tenant-only events are dropped rather than backed
        // up.
        for (BaseEvent2 event : queue.getAll()) {
            queue.remove(event.getName());
            // The raw cast is needed because event is typed as TenantEvent, not T. queue and
            // backupQueue share T, so the element type matches.
            if (!event.isComplete()) {
                ((Repository) backupQueue).add((BaseEvent2) event);
            }
        }
    }

    /**
     * Turns off the five tenant persist flags that EnableTask turns back on. It also clears the
     * in-flight token flag so the next due refresh can be requested. USERFLOW_ENABLED and
     * LOCAL_EVENTS_ENABLED are left as they are.
     */
    private void disableTenantEvents() {
        tokenRequestInProgress.set(false);
        config.set(AppSettings.shouldTrackAppLoad, Boolean.FALSE);
        config.set(AppSettings.shouldTrackBreadcrumbs, Boolean.FALSE);
        config.set(AppSettings.shouldTrackUserFlows, Boolean.FALSE);
        config.set(AppSettings.netErrorsEnabled, Boolean.FALSE);
        config.set(AppSettings.crashesEnabled, Boolean.FALSE);
    }

    /**
     * Startup order: restore the failure counter, record a soft failure, set the tenant gate
     * listener, check the token, start network monitoring, then build and register the uploaders.
     */
    final static class StartupTask implements Runnable {
        final CrittercismSession session;

        public StartupTask(final CrittercismSession session) {
            this.session = session;
        }

        public final void run() {
            long softFailureCount = session.config.get(AppSettings.SOFT_FAILURE_COUNT);

            // The persisted count is restored before handleSoftFailure runs, so the escalation
            // cycle continues across restarts instead of starting from 0.
            session.softFailureCount.set(softFailureCount);
            // Every startup counts as a soft failure. It leaves tenant events disabled, or
            // escalates on every third start, until EnableTask turns them on again.
            session.handleSoftFailure();

            try {
                Class.forName("com.crittercism.tenantgate.CrittercismTenantGate");
                Logger.info("found tenant gate, setting listener");
                RefreshTokens.RefreshTokenListener listener = new RefreshTokens.RefreshTokenListener(session);
                new RefreshTokens();
                CrittercismTenantGate.setRefreshTokenListener(listener);
            } catch (ClassNotFoundException e) {
                Logger.info("no tenant gate found");

                // without a tenant gate the tenant layer fails hard
                session.convertToHardFailure();
            } catch (Exception e) {
                Logger.info("Exception in tenant gate initialization: " + e.getClass().getName());
                Logger.error(e);

                // a broken tenant gate makes the tenant layer fail hard
                session.convertToHardFailure();
            }

            // Runs inline instead of through requestToken, so the refresh check happens after the
            // gate listener has been set.
            new TokenRequestTask(session).run();

            // Without ACCESS_NETWORK_STATE, connectivityManager stays null, and that null is
            // passed to the network monitor and to every uploader.
            if (PermissionChecker.hasPermission(session.application, "android.permission.ACCESS_NETWORK_STATE")) {
                session.connectivityManager = (ConnectivityManager) session.application.getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            session.networkMonitor.connectivityManager = session.connectivityManager;

            session.networkMonitor.allowCellular = !session.wifiOnly;
            synchronized (session.networkMonitor.listeners) {
                session.networkMonitor.listeners.add(new AvailabilityListener(session));
            }
            session.networkMonitor.listen(session.connectivityManager);

            AppSettings config = session.config;

            // With no reporter, no uploader is registered, even though network monitoring is
            // already running.
            if (session.reporters.sslSocketFactory == null) {
                Logger.info("unable to initialize reporters");
                return;
            }

            // Evaluated once here and applied to every uploader.
            boolean shouldPause = new OptOutChecker(session.application)
                    .isOptedOut();

            DataSender deploymentLookupUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.reporters, session.deploymentLookupQueue,
                    new QueuedEvent.DeploymentLookupBuilder(session.deviceInfo),
                    "DH-DEPLOYMENT",
                    config,
                    AppSettings.DEPLOYMENT_ENABLED,
                    AppSettings.DEPLOYMENT_DELAY,
                    AppSettings.DEPLOYMENT_INTERVAL);
            deploymentLookupUploader.listener = new DeploymentHandler(config, session.networkClient, session.dataExecutor, session.deploymentLookupQueue, AppSettings.DEPLOYMENT_LOOKUP_ENABLED, session);
            session.uploaders.add(deploymentLookupUploader);

            deploymentLookupUploader.setConnectivityManager( session.connectivityManager );
            deploymentLookupUploader.allowCellular = !session.wifiOnly;
            deploymentLookupUploader.setPaused( shouldPause );

            DataSender authUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.reporters, session.accessTokenQueue,
                    new AccessTokenEvent.AccessTokenRequestBuilder(session.deviceInfo),
                    "DH-AUTH",
                    config,
                    AppSettings.AUTH_ENABLED,
                    AppSettings.AUTH_DELAY,
                    AppSettings.AUTH_INTERVAL);
            authUploader.listener = new AccessTokenResponseHandler(config, session);
            session.uploaders.add(authUploader);
            authUploader.setConnectivityManager( session.connectivityManager );
            authUploader.allowCellular = !session.wifiOnly;
            authUploader.setPaused( shouldPause );

            DataSender appLoadUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.reporters, session.appLoadQueue,
                    new TenantAppLoadRequestBuilder(session.deviceInfo, config, session.tokenManager),
                    "TENANT-APPLOADS",
                    config,
                    AppSettings.APPLOADS_ENABLED,
                    AppSettings.APPLOADS_DELAY,
                    AppSettings.APPLOADS_INTERVAL);
            session.uploaders.add(appLoadUploader);

            appLoadUploader.setConnectivityManager( session.connectivityManager );
            appLoadUploader.allowCellular = !session.wifiOnly;
            appLoadUploader.setPaused( shouldPause );

            DataSender breadcrumbUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor, 
                    session.reporters, session.breadcrumbQueue,
                    new TenantBreadcrumbRequestBuilder( session.deviceInfo, config, session.tokenManager),
                    "TENANT-BC",
                    config,
                    AppSettings.BREADCRUMBS_ENABLED,
                    AppSettings.BREADCRUMBS_DELAY,
                    AppSettings.BREADCRUMBS_INTERVAL);
            session.uploaders.add(breadcrumbUploader);

            breadcrumbUploader.setConnectivityManager( session.connectivityManager );
            breadcrumbUploader.allowCellular = !session.wifiOnly;
            breadcrumbUploader.setPaused( shouldPause );

            DataSender userflowUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.reporters, session.userflowQueue,
                    new TenantUserFlowRequest(session.deviceInfo, config, session.tokenManager),
                    "TENANT-UF",
                    config,
                    AppSettings.USERFLOWS_ENABLED,
                    AppSettings.USERFLOWS_DELAY,
                    AppSettings.USERFLOWS_INTERVAL);
            session.uploaders.add(userflowUploader);

            userflowUploader.setConnectivityManager( session.connectivityManager );
            userflowUploader.allowCellular = !session.wifiOnly;
            userflowUploader.setPaused( shouldPause );

            DataSender netEventUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.reporters, session.netEventQueue,
                    new TenantNetEventRequest(session.deviceInfo, config, session.tokenManager),
                    "TENANT-NET-EVENTS",
                    config,
                    AppSettings.NET_ENABLED,
                    AppSettings.NET_DELAY,
                    AppSettings.NET_INTERVAL);
            session.uploaders.add(netEventUploader);

            netEventUploader.setConnectivityManager( session.connectivityManager );
            netEventUploader.allowCellular = !session.wifiOnly;
            netEventUploader.setPaused( shouldPause );

            // Net errors share the network enable flag, interval and batch settings with net
            // events.
            DataSender netErrorUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.reporters, session.netErrorQueue,
                    new TenantNetErrorRequest( session.deviceInfo, config, session.tokenManager),
                    "DH-NET-ERRORS",
                    config,
                    AppSettings.NET_ENABLED,
                    AppSettings.NET_DELAY,
                    AppSettings.NET_INTERVAL);
            session.uploaders.add(netErrorUploader);

            netErrorUploader.setConnectivityManager( session.connectivityManager );
            netErrorUploader.allowCellular = !session.wifiOnly;
            netErrorUploader.setPaused( shouldPause );

            DataSender crashUploader = new DataSender(session.networkClient, 
                    session.dataExecutor,
                    session.sessionExecutor, 
                    session.reporters, session.crashQueue,
                    new TenantCrashRequest( session.deviceInfo, config, session.tokenManager),
                    "TENANT-CRASH",
                    config,
                    AppSettings.CRASH_ENABLED,
                    AppSettings.CRASH_DELAY,
                    AppSettings.CRASH_INTERVAL);
            session.uploaders.add(crashUploader);
            session.crashUploader = crashUploader;

            crashUploader.setConnectivityManager( session.connectivityManager );
            crashUploader.allowCellular = !session.wifiOnly;
            crashUploader.setPaused( shouldPause );

            // Plugin crashes share the crash enable flag and interval with crashes but use their
            // own batch size.
            DataSender pluginCrashUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.reporters,
                    session.pluginCrashQueue,
                    new TenantPluginCrashRequest( session.deviceInfo, config, session.tokenManager),
                    "TENANT-PLUGIN-CRASH",
                    config,
                    AppSettings.CRASH_ENABLED,
                    AppSettings.CRASH_DELAY,
                    AppSettings.PLUGIN_CRASH_INTERVAL);
            session.uploaders.add(pluginCrashUploader);
            session.pluginCrashUploader = pluginCrashUploader;

            pluginCrashUploader.setConnectivityManager( session.connectivityManager );
            pluginCrashUploader.allowCellular = !session.wifiOnly;
            pluginCrashUploader.setPaused( shouldPause );
        }
    }

    /**
     * Each availability change submits a token request. TokenRequestTask skips it when no refresh
     * is due or a request is already in flight.
     */
    public final static class AvailabilityListener implements NetworkMonitor.AvailabilityListener {
        private final CrittercismSession session;

        public AvailabilityListener( CrittercismSession session )
        {
            this.session = session;
        }

        @Override
        public final void onNetworkAvailable()
        {
            // put a request to get tokens when network becomes available
            session.requestToken();
        }
    }

    // only the first app load request is honored
    public final void requestAppLoad( boolean tenantOnly ) {
        if ( tenantOnly ) {
            Logger.debug( "requesting tenant-only app load" );
        }
        else {
            Logger.debug( "requesting non tenant-only app load" );
        }
        if ( appLoadRequested.getAndSet(true) ) {
            Logger.debug( "tenant manager unexpectedly found that app load was already requested" );
            return;
        }
        // volatile so AppLoadTask sees the value on another thread. An AppLoadTask that ran before
        // this call used the previous value.
        this.tenantOnly = tenantOnly;
    }

    /**
     * Persists the pending userflow, if there is one, as a tenant event regardless of the
     * local-events flag. It is still dropped when USERFLOW_ENABLED or USERFLOW_PERSIST_ENABLED is
     * off at the time the task runs.
     */
    public final void flushPendingUserflow() {
        // Taking and clearing atomically means two concurrent flushes cannot persist the same
        // userflow twice.
        final UserFlowEvent.UserFlowEventBuilder builder = pendingUserflow.getAndSet(null);
        if ( builder == null) {
            return;
        }
        builder.tenant = true;
        dataExecutor.execute( new Runnable() {
            public final void run() {
                // Settings are read when the task runs, not when the flush was requested.
                if ( !config.get(AppSettings.userFlowsEnabled) )
                    return;
                final boolean optOut = config.get(AppSettings.shouldTrackHandledCrashes);
                final boolean enabled = config.get(AppSettings.shouldTrackUserFlows);
                final float rate = config.get(AppSettings.userFlowSampleRate);
                persistUserflowNow(builder, optOut, enabled, rate);
            }
        });
    }

    /**
     * Unlike flushPendingUserflow, the flags and rate are captured by the caller and are not
     * re-read from config when the task runs.
     */
    public final void persistUserflow( final UserFlowEvent.UserFlowEventBuilder builder, final boolean optOut, final boolean enabled, final float rate ) {
        dataExecutor.execute( new Runnable() {
            public final void run() {
                persistUserflowNow(builder, optOut, enabled, rate);
            }
        });
    }

    /**
     * Runs on the caller's thread, so the event is queued before this method returns.
     */
    public final void persistUserflowImmediately( UserFlowEvent.UserFlowEventBuilder builder, boolean optOut, boolean enabled, float rate ) {
        persistUserflowNow(builder, optOut, enabled, rate);
    }

    /**
     * When enabled is false nothing is built and the event is dropped. When optOut is false the
     * event is marked tenant; otherwise the builder's own tenant value is kept.
     */
    private void persistUserflowNow( UserFlowEvent.UserFlowEventBuilder builder, boolean optOut, boolean enabled, float rate ) {
        if ( enabled ) {
            if ( !optOut )
                builder.tenant = true;
            final UserFlowEvent event = builder.build();
            event.rate = rate;
            userflowQueue.add( event );
            Logger.info( "persisted: tenant userflow: \"" + event.flowName + "\", " + event.uuid );
        }
    }

    /**
     * Config is read when the task runs, so a breadcrumb submitted before a disable that runs
     * first is dropped.
     */
    public final void persistBreadcrumb(final Breadcrumb.Builder builder) {
        dataExecutor.execute(new Runnable() {
            public final void run() {
                boolean optOut = config.get( AppSettings.shouldTrackHandledCrashes );
                boolean enabled = config.get( AppSettings.shouldTrackBreadcrumbs );
                if ( enabled ) {
                    if ( !optOut )
                        builder.tenant = true;
                    final Breadcrumb event = builder.build();
                    event.rate = config.get(AppSettings.BREADCRUMB_RATE);
                    breadcrumbQueue.add( event );
                    Logger.info( "persisted: tenant breadcrumb: \"" + event.message + "\", " + event.timestamp );
                }
            }
        });
    }

    /**
     * Queues one deployment lookup for the given UUID, only when lookups are enabled. The target queue
     * holds a single event.
     */
    static final class DeploymentLookupTask implements Runnable
    {
        final UUID val$uuid;
        final CrittercismSession val$session;

        DeploymentLookupTask(CrittercismSession session, UUID uuid) {
            this.val$session = session;
            this.val$uuid = uuid;
        }

        public final void run() {
            if (this.val$session.config.get(AppSettings.DEPLOYMENT_LOOKUP_ENABLED).booleanValue()) {
                this.val$session.deploymentLookupQueue.add(new QueuedEvent(this.val$uuid));

                Logger.debug("added event for deployment lookup request");
            }
        }
    }

    static final class AccessTokenTask implements Runnable
    {
        final TokenClaims val$accessToken;
        final CrittercismSession val$session;

        AccessTokenTask(CrittercismSession session, TokenClaims accessToken) {
            this.val$session = session;
            this.val$accessToken = accessToken;
        }

        public final void run() {
            if ((this.val$session.config.get(AppSettings.ACCESS_TOKEN_REQUEST_ENABLED).booleanValue()) && (this.val$accessToken != null)) {
                // Clearing first keeps only the newest token in the single-slot queue. A null token or
                // a disabled flag leaves any already queued event in place.
                this.val$session.accessTokenQueue.clear();

                this.val$session.accessTokenQueue.add(new AccessTokenEvent(this.val$accessToken));

                Logger.debug("added event for access token request");
            }
        }
    }

    public static final class EnableTask
            implements Runnable {
        private final CrittercismSession session;
        final CrittercismSession val$session;

        public EnableTask(CrittercismSession paramCrittercismSession) {
            this.val$session = paramCrittercismSession;
            this.session = this.val$session;
        }

        /**
         * Reverses disableTenantEvents for the same five flags and zeroes the soft failure count in
         * memory and in config, so the next soft failure starts a new cycle at 0.
         * tokenRequestInProgress is left as it is.
         */
        public final void run() {
            this.session.config.set(AppSettings.shouldTrackAppLoad, Boolean.valueOf(true));
            this.session.config.set(AppSettings.shouldTrackBreadcrumbs, Boolean.valueOf(true));
            this.session.config.set(AppSettings.shouldTrackUserFlows, Boolean.valueOf(true));
            this.session.config.set(AppSettings.netErrorsEnabled, Boolean.valueOf(true));
            this.session.config.set(AppSettings.crashesEnabled, Boolean.valueOf(true));

            this.session.config.set(AppSettings.SOFT_FAILURE_COUNT, Long.valueOf(0L));

            this.session.softFailureCount.set(0L);
            this.session.config.set(AppSettings.SOFT_FAILURE_COUNT, Long.valueOf(0L));
        }
    }

    public static final class AppLoadTask implements Runnable
    {
        final AppLoadEvent.AppLoadEventBuilder val$builder;
        final CrittercismSession val$session;

        public AppLoadTask(CrittercismSession session, AppLoadEvent.AppLoadEventBuilder builder) {
            this.val$session = session;
            this.val$builder = builder;
        }

        public final void run() {
            boolean optOut = this.val$session.config.get(AppSettings.shouldTrackHandledCrashes).booleanValue();
            if (this.val$session.config.get(AppSettings.shouldTrackAppLoad).booleanValue()) {
                // The event is marked tenant when local events are off or when requestAppLoad asked
                // for tenant-only; otherwise the builder's value stays. Nothing is queued while tenant
                // app loads are disabled.
                if ((!optOut) || (this.val$session.tenantOnly)) {
                    this.val$builder.tenantOnly = true;
                }
                AppLoadEvent event = this.val$builder.build();
                event.rate = this.val$session.config.get(AppSettings.appLoadSampleRate).floatValue();
                this.val$session.appLoadQueue.add(event);
                Logger.info("persisted: tenant app load: " + event.timestamp + ", " + event.uuid);
            }
        }
    }

    public static final class CrashTask implements Runnable {
        final long val$erredThread;
        final Map val$threads;
        final long val$timestamp;
        final Throwable val$throwable;
        final CrittercismSession val$session;

        /**
         * Argument order is throwable, erred thread id, thread map, then timestamp. Both longs share a
         * type, so swapping them compiles without error.
         */
        public CrashTask(CrittercismSession paramCrittercismSession, Throwable paramThrowable, long paramLong1, Map paramMap, long paramLong2) {
            this.val$session = paramCrittercismSession;
            this.val$throwable = paramThrowable;
            this.val$erredThread = paramLong1;
            this.val$threads = paramMap;
            this.val$timestamp = paramLong2;
        }

        public final void run() {
            boolean bool1 = this.val$session.config.get(AppSettings.shouldTrackHandledCrashes).booleanValue();
            boolean bool2 = this.val$session.config.get(AppSettings.crashesEnabled).booleanValue();
            this.val$session.config.get(AppSettings.CRASH_CAPTURE_ENABLED).booleanValue();

            // The builder is filled before the enable check, so this work is done even when crashes
            // are disabled. Only the last builder in the chain is built.
            CrashReport.Builder localCrashEventBuilder1 = CrashReport.newBuilder();
            CrashReport.Builder localCrashEventBuilder2 = localCrashEventBuilder1.withSessionInfo(this.val$session.deviceInfo);
            CrashReport.Builder localCrashEventBuilder3 = localCrashEventBuilder2.withDeviceInfo(this.val$session.config);
            CrashReport.Builder localCrashEventBuilder4 = localCrashEventBuilder3.withThrowable(this.val$throwable);
            CrashReport.Builder localCrashEventBuilder5 = localCrashEventBuilder4.withErredThread(this.val$erredThread);
            CrashReport.Builder localCrashEventBuilder6 = localCrashEventBuilder5.withThreads(this.val$threads);
            CrashReport.Builder localCrashEventBuilder7 = localCrashEventBuilder6.withTimestamp(this.val$timestamp);

            // Nothing is queued while CRASH_ENABLED is off, as disableTenantEvents leaves it. Tenant
            // is forced only when local events are off.
            if (bool2) {
                if (!bool1)
                    localCrashEventBuilder7.tenant = true;
                CrashReport localCrashEvent = localCrashEventBuilder7.createEvent();
                localCrashEvent.rate = ((Float) this.val$session.config.get(AppSettings.crashSampleRate)).floatValue();
                this.val$session.crashQueue.add(localCrashEvent);
                Logger.info("persisted: tenant crash: \"" + localCrashEvent.errorName + "\", " + localCrashEvent.uuid);
            }
        }

    }

    public static final class PluginCrashTask implements Runnable {
        final long val$erredThread;
        final Map val$threads;
        final long val$timestamp;
        final Throwable val$throwable;
        final int  val$developmentPlatform;
        final CrittercismSession val$session;

        /**
         * Argument order is throwable, erred thread id, thread map, timestamp, then development
         * platform. Both longs share a type, so swapping them compiles without error.
         */
        public PluginCrashTask(final CrittercismSession paramCrittercismSession,
                                    final Throwable paramThrowable,
                                    final long paramLong1,
                                    final Map paramMap,
                                    final long paramLong2,
                                    final int  paramDevelopmentPlatform) {
            this.val$session = paramCrittercismSession;
            this.val$throwable = paramThrowable;
            this.val$erredThread = paramLong1;
            this.val$threads = paramMap;
            this.val$timestamp = paramLong2;
            this.val$developmentPlatform = paramDevelopmentPlatform;
        }

        public final void run() {
            final boolean bool1 = this.val$session.config.get(AppSettings.shouldTrackHandledCrashes).booleanValue();
            final boolean bool2 = this.val$session.config.get(AppSettings.crashesEnabled).booleanValue();

            ExceptionEvent.ExceptionEventBuilder localExceptionEventBuilder1 = ExceptionEvent.newBuilder();
            ExceptionEvent.ExceptionEventBuilder localExceptionEventBuilder2 = localExceptionEventBuilder1.withSessionInfo(this.val$session.deviceInfo);
            ExceptionEvent.ExceptionEventBuilder localExceptionEventBuilder3 = localExceptionEventBuilder2.withDeviceInfo(this.val$session.config);
            ExceptionEvent.ExceptionEventBuilder localExceptionEventBuilder4 = localExceptionEventBuilder3.withThrowable(this.val$throwable);
            ExceptionEvent.ExceptionEventBuilder localExceptionEventBuilder5 = localExceptionEventBuilder4.withErredThread(this.val$erredThread);
            ExceptionEvent.ExceptionEventBuilder localExceptionEventBuilder6 = localExceptionEventBuilder5.withThreads(this.val$threads);
            ExceptionEvent.ExceptionEventBuilder localExceptionEventBuilder7 = localExceptionEventBuilder6.withTimestamp(this.val$timestamp);

            // Plugin crashes share CRASH_ENABLED and CRASH_RATE with crashes, so disabling crashes
            // stops both. Tenant is forced only when local events are off.
            if (bool2) {
                if (!bool1)
                    localExceptionEventBuilder7.tenant = true;
                final ExceptionEvent localExceptionEvent = localExceptionEventBuilder7.build();
                localExceptionEvent.rate = this.val$session.config.get(AppSettings.crashSampleRate).floatValue();
                // Plugin crashes are always recorded as unhandled.
                localExceptionEvent.handled = false;

                // The development platform is copied exactly as the caller passed it, without any
                // check.
                localExceptionEvent.developmentPlatform = this.val$developmentPlatform;

                this.val$session.pluginCrashQueue.add(localExceptionEvent);
                Logger.info("persisted: tenant crash: \"" + localExceptionEvent.exceptionName + "\", " + localExceptionEvent.uuid);
            }
        }

    }

    public static final class NetworkEventTask implements Runnable {
        final NetworkEvent.NetworkEventBuilder val$builder;
        final CrittercismSession val$session;

        public NetworkEventTask(CrittercismSession paramCrittercismSession, NetworkEvent.NetworkEventBuilder paramNetworkEventBuilder) {
            this.val$session = paramCrittercismSession;
            this.val$builder = paramNetworkEventBuilder;
        }

        public final void run() {
            boolean bool = this.val$session.config.get(AppSettings.shouldTrackHandledCrashes).booleanValue();
            // Nothing is queued once NETWORK_ENABLED is off, as disableTenantEvents leaves it. Tenant
            // is forced only when local events are off; otherwise the builder's value stays.
            if (this.val$session.config.get(AppSettings.netErrorsEnabled).booleanValue()) {
                if (!bool)
                    this.val$builder.tenant = true;
                NetworkEvent localNetworkEvent = this.val$builder.build();
                localNetworkEvent.rate = ((Float) this.val$session.config.get(AppSettings.NETWORK_RATE)).floatValue();
                this.val$session.netEventQueue.add(localNetworkEvent);
                Logger.info("persisted: tenant net event");
            }
        }
    }

    public static final class NetworkErrorTask implements Runnable {
        final NetworkErrorEvent.NetworkErrorEventBuilder val$builder;
        final CrittercismSession val$session;

        public NetworkErrorTask(CrittercismSession paramCrittercismSession, NetworkErrorEvent.NetworkErrorEventBuilder paramNetworkErrorEventBuilder) {
            this.val$session = paramCrittercismSession;
            this.val$builder = paramNetworkErrorEventBuilder;
        }

        public final void run() {
            boolean bool = this.val$session.config.get(AppSettings.shouldTrackHandledCrashes).booleanValue();
            // Net errors share NETWORK_ENABLED and NETWORK_RATE with net events, so disabling one
            // disables both. Tenant is forced only when local events are off.
            if (this.val$session.config.get(AppSettings.netErrorsEnabled).booleanValue()) {
                if (!bool)
                    this.val$builder.tenant = true;
                NetworkErrorEvent localNetworkErrorEvent = this.val$builder.build();
                localNetworkErrorEvent.rate = ((Float) this.val$session.config.get(AppSettings.NETWORK_RATE)).floatValue();
                this.val$session.netErrorQueue.add(localNetworkErrorEvent);
                Logger.info("persisted: tenant net error");
            }
        }
    }
}
