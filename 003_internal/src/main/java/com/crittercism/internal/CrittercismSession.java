package com.crittercism.internal;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.crittercism.tenantgate.CrittercismTenantGate;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the tenant event queues, the uploaders that drain them, and the failure state that decides
 * whether tenant events are kept, disabled or moved into the backup queues.
 */
public final class CrittercismSession {
    Application application;

    ScheduledExecutorService sessionExecutor;
    public ScheduledExecutorService dataExecutor;

    public Config config;
    public DeviceInfo deviceInfo;
    public TokenManager tokenManager;

    NetworkClient networkClient;
    ReporterSet reporters;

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
    final EventQueue<BreadcrumbEvent> breadcrumbBackupQueue;
    final EventQueue<UserflowEvent> userflowBackupQueue;
    final EventQueue<NetworkErrorEvent> netErrorBackupQueue;
    final EventQueue<NetworkEvent> netEventBackupQueue;
    final EventQueue<AppLoadEvent> appLoadBackupQueue;
    final EventQueue<CrashEvent> crashBackupQueue;
    final EventQueue<ExceptionEvent> pluginCrashBackupQueue;

    EventQueue<DeploymentLookupEvent> deploymentLookupQueue;
    EventQueue<AccessTokenEvent> accessTokenQueue;
    EventQueue<AppLoadEvent> appLoadQueue;
    EventQueue<BreadcrumbEvent> breadcrumbQueue;
    EventQueue<UserflowEvent> userflowQueue;
    EventQueue<NetworkErrorEvent> netErrorQueue;
    EventQueue<NetworkEvent> netEventQueue;
    EventQueue<CrashEvent> crashQueue;
    EventQueue<ExceptionEvent> pluginCrashQueue;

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
    public final AtomicReference<UserflowEvent.UserflowEventBuilder> pendingUserflow;
    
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
    final AtomicReference<AccessToken> accessTokenRef;

    public CrittercismSession(Application application,
                              ScheduledExecutorService sessionExecutor,
                              ScheduledExecutorService dataExecutor,
                              Config config,
                              DeviceInfo deviceInfo,
                              NetworkClient networkClient,
                              ReporterSet reporters,
                              boolean useMemoryPersist,
                              boolean wifiOnly,
                              NetworkMonitor connectability,
                              EventQueue<AppLoadEvent> appLoadBackupQueue,
                              EventQueue<BreadcrumbEvent> breadcrumbBackupQueue,
                              EventQueue<UserflowEvent> userflowBackupQueue,
                              EventQueue<NetworkEvent> netEventBackupQueue,
                              EventQueue<NetworkErrorEvent> netErrorBackupQueue,
                              EventQueue<CrashEvent> crashBackupQueue,
                              EventQueue<ExceptionEvent> pluginCrashBackupQueue) {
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
        pendingUserflow = new AtomicReference<UserflowEvent.UserflowEventBuilder>();
        
        softFailureCount = new AtomicLong(0L);
        tokenRequestInProgress = new AtomicBoolean(false);
        accessTokenRef = new AtomicReference<AccessToken>();

        tokenManager = new TokenManager(CrittercismSession.this);

        // The deployment lookup and access token queues hold one event each and are always in
        // memory, whatever useMemoryPersist says.
        deploymentLookupQueue = new InMemoryQueue<DeploymentLookupEvent>(1);
        accessTokenQueue = new InMemoryQueue<AccessTokenEvent>(1);

        // Capacities differ by backend (in memory vs on disk): app loads 10 vs 10, breadcrumbs and
        // network queues 100 vs 250, userflows 5 vs 50, crashes 1 vs 5.
        appLoadQueue = useMemoryPersist ?
                new InMemoryQueue<AppLoadEvent>(10):
                new DiskQueue<AppLoadEvent>(application,
                        "tenant_app_loads",
                        new AppLoadEvent.AppLoadEventSerializer(),
                        10);

        breadcrumbQueue = useMemoryPersist ?
                new InMemoryQueue<BreadcrumbEvent>(100):
                new DiskQueue<BreadcrumbEvent>(application,
                        "tenant_breadcrumbs",
                        new BreadcrumbEvent.BreadcrumbEventSerializer(),
                        250);

        userflowQueue = useMemoryPersist ?
                new InMemoryQueue<UserflowEvent>(5):
                new DiskQueue<UserflowEvent>(application,
                        "tenant_userflows",
                        new UserflowEvent.UserflowEventSerializer(),
                        50);

        netErrorQueue = useMemoryPersist ?
                new InMemoryQueue<NetworkErrorEvent>(100):
                new DiskQueue<NetworkErrorEvent>(application,
                        "tenant_net_errors",
                        new NetworkErrorEvent.NetworkErrorEventSerializer(),
                        250);

        netEventQueue = useMemoryPersist ?
                new InMemoryQueue<NetworkEvent>(100):
                new DiskQueue<NetworkEvent>(application,
                        "tenant_net_events",
                        new NetworkEvent.NetworkEventSerializer(),
                        250);

        crashQueue = useMemoryPersist ?
                new InMemoryQueue<CrashEvent>(1):
                new DiskQueue<CrashEvent>(application,
                        "tenant_crashes",
                        new CrashEvent.CrashEventSerializer(),
                        5);

        pluginCrashQueue = useMemoryPersist ?
                new InMemoryQueue<ExceptionEvent>(1):
                new DiskQueue<ExceptionEvent>(application,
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

                  long  thetimetilSend = TimeUtils.timeTillNextSend( config.get(Config.SEND_INTERVAL),
                          config.get(Config.LAST_SEND_TIME) );

                  Logger.warn(" flushSessionData timeTillNextSend " + thetimetilSend);
                  // Sends only when the interval has fully elapsed and timeTillNextSend returns 0.
                  // Otherwise this flush does nothing; it is not deferred.
                  if (0  == thetimetilSend) {
                      // The send time is recorded before sending, so a second flush within the
                      // same interval sees a non-zero wait and skips.
                      config.set(Config.LAST_SEND_TIME,System.currentTimeMillis());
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
                config.set(Config.SOFT_FAILURE_COUNT, failureNumber + 1L);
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
                config.set(Config.SOFT_FAILURE_COUNT, 0L);
            }
        });
    }

    // empties the queue; events that are not tenant-only go to the backup queue
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T extends TenantEvent> void moveToBackup(EventQueue<T> queue, EventQueue<T> backupQueue) {
        // Every event leaves the tenant queue. Tenant-only events are dropped rather than backed
        // up.
        for (TenantEvent event : queue.getAll()) {
            queue.remove(event.getId());
            // The raw cast is needed because event is typed as TenantEvent, not T. queue and
            // backupQueue share T, so the element type matches.
            if (!event.isTenantOnly()) {
                ((EventQueue) backupQueue).add((BaseEvent) event);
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
        config.set(Config.TENANT_APP_LOAD_ENABLED, Boolean.FALSE);
        config.set(Config.BREADCRUMB_ENABLED, Boolean.FALSE);
        config.set(Config.USERFLOW_PERSIST_ENABLED, Boolean.FALSE);
        config.set(Config.NETWORK_ENABLED, Boolean.FALSE);
        config.set(Config.CRASH_ENABLED, Boolean.FALSE);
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
            long softFailureCount = session.config.get(Config.SOFT_FAILURE_COUNT);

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
            if (Permissions.hasPermission(session.application, "android.permission.ACCESS_NETWORK_STATE")) {
                session.connectivityManager = (ConnectivityManager) session.application.getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            session.networkMonitor.prepare(session.connectivityManager);

            session.networkMonitor.wifiOnly = session.wifiOnly;
            session.networkMonitor.listen(new AvailabilityListener(session));

            Config config = session.config;

            // With no reporter, no uploader is registered, even though network monitoring is
            // already running.
            if (session.reporters.reporter == null) {
                Logger.info("unable to initialize reporters");
                return;
            }

            // Evaluated once here and applied to every uploader.
            boolean shouldPause = new DeviceCapabilityChecker(session.application)
                    .shouldPause();

            DataSender deploymentLookupUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.reporters, session.deploymentLookupQueue,
                    new DeploymentLookupEvent.DeploymentLookupEventBuilder(session.deviceInfo),
                    "DH-DEPLOYMENT",
                    config,
                    Config.DEPLOYMENT_ENABLED,
                    Config.DEPLOYMENT_INTERVAL,
                    Config.DEPLOYMENT_BATCH);
            deploymentLookupUploader.listener = new DeploymentLookupRequest(config, session.networkClient, session.dataExecutor, session.deploymentLookupQueue, Config.DEPLOYMENT_LOOKUP_ENABLED, session);
            session.uploaders.add(deploymentLookupUploader);

            deploymentLookupUploader.setConnectivityManager( session.connectivityManager );
            deploymentLookupUploader.allowCellular = session.wifiOnly;
            deploymentLookupUploader.setPaused( shouldPause );

            DataSender authUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.reporters, session.accessTokenQueue,
                    new AccessTokenEvent.AccessTokenEventBuilder(session.deviceInfo),
                    "DH-AUTH",
                    config,
                    Config.AUTH_ENABLED,
                    Config.AUTH_INTERVAL,
                    Config.AUTH_BATCH);
            authUploader.listener = new AccessTokenRequest(config, session);
            session.uploaders.add(authUploader);
            authUploader.setConnectivityManager( session.connectivityManager );
            authUploader.allowCellular = session.wifiOnly;
            authUploader.setPaused( shouldPause );

            DataSender appLoadUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.reporters, session.appLoadQueue,
                    new TenantAppLoadRequest(session.deviceInfo, config, session.tokenManager),
                    "TENANT-APPLOADS",
                    config,
                    Config.APPLOADS_ENABLED,
                    Config.APPLOADS_INTERVAL,
                    Config.APPLOADS_BATCH);
            session.uploaders.add(appLoadUploader);

            appLoadUploader.setConnectivityManager( session.connectivityManager );
            appLoadUploader.allowCellular = session.wifiOnly;
            appLoadUploader.setPaused( shouldPause );

            DataSender breadcrumbUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor, 
                    session.reporters, session.breadcrumbQueue,
                    new TenantBreadcrumbRequest( session.deviceInfo, config, session.tokenManager),
                    "TENANT-BC",
                    config,
                    Config.BC_ENABLED,
                    Config.BC_INTERVAL,
                    Config.BC_BATCH);
            session.uploaders.add(breadcrumbUploader);

            breadcrumbUploader.setConnectivityManager( session.connectivityManager );
            breadcrumbUploader.allowCellular = session.wifiOnly;
            breadcrumbUploader.setPaused( shouldPause );

            DataSender userflowUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.reporters, session.userflowQueue,
                    new TenantUserFlowRequest(session.deviceInfo, config, session.tokenManager),
                    "TENANT-UF",
                    config,
                    Config.UF_ENABLED,
                    Config.UF_INTERVAL,
                    Config.UF_BATCH);
            session.uploaders.add(userflowUploader);

            userflowUploader.setConnectivityManager( session.connectivityManager );
            userflowUploader.allowCellular = session.wifiOnly;
            userflowUploader.setPaused( shouldPause );

            DataSender netEventUploader = new DataSender(session.networkClient,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.reporters, session.netEventQueue,
                    new TenantNetEventRequest(session.deviceInfo, config, session.tokenManager),
                    "TENANT-NET-EVENTS",
                    config,
                    Config.NET_ENABLED,
                    Config.NET_INTERVAL,
                    Config.NET_BATCH);
            session.uploaders.add(netEventUploader);

            netEventUploader.setConnectivityManager( session.connectivityManager );
            netEventUploader.allowCellular = session.wifiOnly;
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
                    Config.NET_ENABLED,
                    Config.NET_INTERVAL,
                    Config.NET_BATCH);
            session.uploaders.add(netErrorUploader);

            netErrorUploader.setConnectivityManager( session.connectivityManager );
            netErrorUploader.allowCellular = session.wifiOnly;
            netErrorUploader.setPaused( shouldPause );

            DataSender crashUploader = new DataSender(session.networkClient, 
                    session.dataExecutor,
                    session.sessionExecutor, 
                    session.reporters, session.crashQueue,
                    new TenantCrashRequest( session.deviceInfo, config, session.tokenManager),
                    "TENANT-CRASH",
                    config,
                    Config.CRASH_SEND_ENABLED,
                    Config.CRASH_SEND_INTERVAL,
                    Config.CRASH_SEND_BATCH);
            session.uploaders.add(crashUploader);
            session.crashUploader = crashUploader;

            crashUploader.setConnectivityManager( session.connectivityManager );
            crashUploader.allowCellular = session.wifiOnly;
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
                    Config.CRASH_SEND_ENABLED,
                    Config.CRASH_SEND_INTERVAL,
                    Config.PLUGIN_CRASH_SEND_BATCH);
            session.uploaders.add(pluginCrashUploader);
            session.pluginCrashUploader = pluginCrashUploader;

            pluginCrashUploader.setConnectivityManager( session.connectivityManager );
            pluginCrashUploader.allowCellular = session.wifiOnly;
            pluginCrashUploader.setPaused( shouldPause );
        }
    }

    /**
     * Each availability change submits a token request. TokenRequestTask skips it when no refresh
     * is due or a request is already in flight.
     */
    public final static class AvailabilityListener implements NetworkMonitor.Listener {
        private final CrittercismSession session;

        public AvailabilityListener( CrittercismSession session )
        {
            this.session = session;
        }

        @Override
        public final void onAvailabilityChanged()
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
        final UserflowEvent.UserflowEventBuilder builder = pendingUserflow.getAndSet(null);
        if ( builder == null) {
            return;
        }
        builder.tenant = true;
        dataExecutor.execute( new Runnable() {
            public final void run() {
                // Settings are read when the task runs, not when the flush was requested.
                if ( !config.get(Config.USERFLOW_ENABLED) )
                    return;
                final boolean optOut = config.get(Config.LOCAL_EVENTS_ENABLED);
                final boolean enabled = config.get(Config.USERFLOW_PERSIST_ENABLED);
                final float rate = config.get(Config.USERFLOW_RATE);
                persistUserflowNow(builder, optOut, enabled, rate);
            }
        });
    }

    /**
     * Unlike flushPendingUserflow, the flags and rate are captured by the caller and are not
     * re-read from config when the task runs.
     */
    public final void persistUserflow( final UserflowEvent.UserflowEventBuilder builder, final boolean optOut, final boolean enabled, final float rate ) {
        dataExecutor.execute( new Runnable() {
            public final void run() {
                persistUserflowNow(builder, optOut, enabled, rate);
            }
        });
    }

    /**
     * Runs on the caller's thread, so the event is queued before this method returns.
     */
    public final void persistUserflowImmediately( UserflowEvent.UserflowEventBuilder builder, boolean optOut, boolean enabled, float rate ) {
        persistUserflowNow(builder, optOut, enabled, rate);
    }

    /**
     * When enabled is false nothing is built and the event is dropped. When optOut is false the
     * event is marked tenant; otherwise the builder's own tenant value is kept.
     */
    private void persistUserflowNow( UserflowEvent.UserflowEventBuilder builder, boolean optOut, boolean enabled, float rate ) {
        if ( enabled ) {
            if ( !optOut )
                builder.tenant = true;
            final UserflowEvent event = builder.build();
            event.rate = rate;
            userflowQueue.add( event );
            Logger.info( "persisted: tenant userflow: \"" + event.name + "\", " + event.eventId );
        }
    }

    /**
     * Config is read when the task runs, so a breadcrumb submitted before a disable that runs
     * first is dropped.
     */
    public final void persistBreadcrumb(final BreadcrumbEvent.BreadcrumbEventBuilder builder) {
        dataExecutor.execute(new Runnable() {
            public final void run() {
                boolean optOut = config.get( Config.LOCAL_EVENTS_ENABLED );
                boolean enabled = config.get( Config.BREADCRUMB_ENABLED );
                if ( enabled ) {
                    if ( !optOut )
                        builder.tenant = true;
                    final BreadcrumbEvent event = builder.build();
                    event.rate = config.get(Config.BREADCRUMB_RATE);
                    breadcrumbQueue.add( event );
                    Logger.info( "persisted: tenant breadcrumb: \"" + event.name + "\", " + event.timestamp );
                }
            }
        });
    }

}
