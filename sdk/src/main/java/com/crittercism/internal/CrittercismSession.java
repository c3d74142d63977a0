/*
 * Holds the tenant side of an event pipeline. Every event type gets a bounded queue, kept in
 * memory or on file, and a DataSender that uploads it. Task classes run on dataExecutor: each
 * reads feature flags and sample rates from config at run time, builds an event, marks it tenant
 * when local events are off, and adds it to its queue. StartupTask restores the stored
 * soft-failure count, registers with the tenant gate, requests a token, wires the network monitor
 * and builds the uploaders. A soft failure turns off the tenant flags, and every third one becomes
 * a hard failure that drains the tenant queues into the backup queues. EnableTask turns the flags
 * back on.
 */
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

public final class CrittercismSession {
    /**
     * Used for the file-backed stores, the permission check, the connectivity service lookup and
     * the tenant gate calls.
     */
    Application application;

    /**
     * Handed to every DataSender together with dataExecutor; this class never submits work to it
     * directly.
     */
    ScheduledExecutorService sessionExecutor;
    /**
     * Persist, failure, flush and token tasks are all submitted here, so config reads and writes
     * made by this class happen on this executor's threads.
     */
    public ScheduledExecutorService dataExecutor;

    /**
     * Shared settings store: tasks read flags and rates from it when they run, not when they are
     * submitted, and failure handling writes the tenant flags back to it.
     */
    public AppSettings config;
    public DeviceInfo deviceInfo;
    /**
     * Passed to each tenant request builder; TokenRequestTask asks it whether a refresh is due.
     */
    public TokenProvider tokenManager;

    /**
     * Only passed on to the DataSenders; StartupTask builds none unless
     * httpConnector.sslSocketFactory is non-null.
     */
    EndpointConfig endpoints;
    HttpConnector httpConnector;

    /**
     * Inverted into allowCellular on the network monitor and on each uploader.
     */
    boolean wifiOnly;
    final NetworkMonitor networkMonitor;
    /**
     * Set by StartupTask only when ACCESS_NETWORK_STATE is granted; otherwise it stays null, and
     * null is what the monitor and the uploaders receive.
     */
    ConnectivityManager connectivityManager;

    /**
     * StartupTask fills this list. It stays empty if the reporters could not be set up, and then
     * scheduleSends and flushSessionData reach no uploader.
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

    /**
     * Working queues, each drained by one DataSender. The deployment lookup and access token
     * queues are always in memory with size 1. The other seven are moved into the backup queues on
     * a hard failure.
     */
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
     * These two senders are also in uploaders. They stay null until StartupTask reaches them, and
     * they stay null if it returns early.
     */
    public DataSender  crashUploader;
    public DataSender  pluginCrashUploader;

    /**
     * Flipped once by requestAppLoad so that only the first call sets tenantOnly; nothing in this
     * class resets it.
     */
    public final AtomicBoolean appLoadRequested;
    /**
     * At most one waiting userflow builder; flushPendingUserflow takes it and clears it in a
     * single step.
     */
    public final AtomicReference<UserFlowEvent.UserFlowEventBuilder> pendingUserflow;
    
    // when set to true, persisted app loads are marked as tenant-only
    volatile boolean tenantOnly;

    /**
     * In-memory copy of AppSettings.SOFT_FAILURE_COUNT. StartupTask loads it from config, and every
     * change here is written back, so the count carries across restarts.
     */
    final AtomicLong softFailureCount;
    /**
     * Set by TokenRequestTask when it sends a request and cleared by disableTenantEvents; while it
     * is set, further due refreshes are only logged.
     */
    final AtomicBoolean tokenRequestInProgress;
    final AtomicReference<TokenClaims> accessTokenRef;

    /**
     * Builds each tenant queue as an in-memory store when useMemoryPersist is set, and otherwise
     * as a file store with its own name and serializer. The size arguments differ between the two,
     * for example 100 versus 250 for breadcrumbs and 1 versus 5 for crashes. The backup queues
     * come from the caller and are only stored. tokenManager receives this session before the
     * queues are assigned.
     */
    public CrittercismSession(Application application,
                              ScheduledExecutorService sessionExecutor,
                              ScheduledExecutorService dataExecutor,
                              AppSettings config,
                              DeviceInfo deviceInfo,
                              EndpointConfig endpoints,
                              HttpConnector httpConnector,
                              boolean useMemoryPersist,
                              boolean wifiOnly,
                              NetworkMonitor networkMonitor,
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
        this.endpoints = endpoints;
        this.httpConnector = httpConnector;
        this.wifiOnly = wifiOnly;
        this.networkMonitor = networkMonitor;

        appLoadRequested = new AtomicBoolean(false);
        pendingUserflow = new AtomicReference<UserFlowEvent.UserFlowEventBuilder>();
        
        softFailureCount = new AtomicLong(0L);
        tokenRequestInProgress = new AtomicBoolean(false);
        accessTokenRef = new AtomicReference<TokenClaims>();

        tokenManager = new TokenProvider(this);

        // These two queues are in memory whatever useMemoryPersist says, so a pending deployment
        // lookup or token request does not outlive the process.
        deploymentLookupQueue = new InMemoryEventStore<QueuedEvent>(1);
        accessTokenQueue = new InMemoryEventStore<AccessTokenEvent>(1);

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
         * Does nothing unless tokenManager says a refresh is due. Class.forName checks whether the
         * tenant gate class is on the classpath before it is called, so a build without it raises
         * ClassNotFoundException here and not an error at the call.
         */
        public final void run() {
            if (session.tokenManager.isRefreshDue()) {
                try {
                    Class.forName("com.crittercism.tenantgate.CrittercismTenantGate");
                    Logger.info("found tenant gate");

                    // only one token request may be in flight at a time
                    if (!session.tokenRequestInProgress.getAndSet(true)) {
                        Logger.info("requesting new token");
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
    public final void scheduleSends() {
        // Empty when StartupTask returned before building uploaders, so this call then does
        // nothing.
        for (DataSender uploader : uploaders) {
            uploader.scheduleSend();
        }
    }

    public final void requestToken() {
        // The token check runs on dataExecutor, so callers such as the network listener do not
        // block on it.
        dataExecutor.submit(new TokenRequestTask(this));
    }

    // sends all queued data right away once the send interval has elapsed
    public synchronized final void flushSessionData() {

        // synchronized covers only the submit; the runnable runs later on dataExecutor, outside
        // this lock.
        Runnable flushNow = new Runnable() {

              public final void run() {

                  long  timeTillNextSend = IsoClock.remainingMillis( config.get(AppSettings.sendIntervalMillis),
                          config.get(AppSettings.lastSendTimeMillis) );

                  Logger.warn(" flushSessionData timeTillNextSend " + timeTillNextSend);
                  // Sends only when the interval has fully elapsed and remainingMillis returns 0.
                  // Otherwise this flush does nothing; it is not deferred.
                  if (0  == timeTillNextSend) {
                      // The send time is stored before any uploader is called, so a second flush
                      // inside the interval sees a nonzero remainder and skips, even when every
                      // send below throws.
                      config.set(AppSettings.lastSendTimeMillis,System.currentTimeMillis());
                      for (DataSender uploader : uploaders) {
                          try {
                              // Each uploader's failure is caught and logged on its own, so one
                              // failing sender does not stop the rest of the loop.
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

    public final void handleSoftFailure() {
        // Runs on dataExecutor, so the count update and the flag changes happen in the order the
        // tasks run.
        dataExecutor.submit(new Runnable() {
            public final void run() {
                // failureNumber is the value before the increment. Starting from 0: failure 0 and
                // failure 1 only disable the tenant flags, and failure 2 stores 3 and then
                // escalates. convertToHardFailure then resets the count to 0.
                long failureNumber = softFailureCount.getAndIncrement();
                // The incremented value is written to config so the cycle continues after a
                // restart.
                config.set(AppSettings.SOFT_FAILURE_COUNT, failureNumber + 1L);
                Logger.debug("soft failure number " + failureNumber);
                // every third soft failure is escalated to a hard failure
                if (failureNumber % 3L != 0L && failureNumber % 3L != 1L) {
                    Logger.debug("soft failure turned into hard failure");
                    convertToHardFailure();
                    return;
                }
                // A soft failure keeps the queued events; only the tenant flags and the token flag
                // are reset.
                disableTenantEvents();
            }
        });
    }

    public final void convertToHardFailure() {
        // Submitted as its own task, so when called from a soft-failure task it runs after that
        // task finishes.
        dataExecutor.submit(new Runnable() {
            public final void run() {
                // Flags go off first, so persist tasks that run after this one drop new events.
                disableTenantEvents();
                moveToBackup(appLoadQueue, appLoadBackupQueue);
                moveToBackup(breadcrumbQueue, breadcrumbBackupQueue);
                moveToBackup(userflowQueue, userflowBackupQueue);
                moveToBackup(netEventQueue, netEventBackupQueue);
                moveToBackup(netErrorQueue, netErrorBackupQueue);
                moveToBackup(crashQueue, crashBackupQueue);
                moveToBackup(pluginCrashQueue, pluginCrashBackupQueue);
                // Both the in-memory and the stored count return to 0, so the next soft failure
                // starts a new cycle of three.
                softFailureCount.set(0L);
                config.set(AppSettings.SOFT_FAILURE_COUNT, 0L);
            }
        });
    }

    // empties the queue; events that are not tenant-only go to the backup queue
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T extends BaseEvent2> void moveToBackup(Repository<T> queue, Repository<T> backupQueue) {
        // Every event is removed from the source queue by its name whether or not it is copied, so
        // tenant events are discarded and the source ends empty.
        for (BaseEvent2 event : queue.getAll()) {
            queue.remove(event.getName());
            // The raw cast is needed because event is typed as BaseEvent2, not T. queue and
            // backupQueue share T, so the element type matches.
            if (!event.isTenant()) {
                ((Repository) backupQueue).add((BaseEvent2) event);
            }
        }
    }

    /**
     * Turns off the five tenant persist flags that EnableTask turns back on. It also clears the
     * in-flight token flag so the next due refresh can be requested. userFlowsEnabled and
     * shouldTrackHandledCrashes are left as they are.
     */
    private void disableTenantEvents() {
        // Clearing this lets the next due refresh send a request after tenant events were turned
        // off.
        tokenRequestInProgress.set(false);
        config.set(AppSettings.shouldTrackAppLoad, Boolean.FALSE);
        config.set(AppSettings.shouldTrackBreadcrumbs, Boolean.FALSE);
        config.set(AppSettings.shouldTrackUserFlows, Boolean.FALSE);
        config.set(AppSettings.netErrorsEnabled, Boolean.FALSE);
        config.set(AppSettings.crashesEnabled, Boolean.FALSE);
    }

    /**
     * Runs the session setup once. Failure handling and token setup come first; the uploaders are
     * built only when SSL is available.
     */
    final static class StartupTask implements Runnable {
        final CrittercismSession session;

        public StartupTask(final CrittercismSession session) {
            this.session = session;
        }

        public final void run() {
            // Loads the count persisted by handleSoftFailure, convertToHardFailure or EnableTask
            // on an earlier run.
            long softFailureCount = session.config.get(AppSettings.SOFT_FAILURE_COUNT);

            session.softFailureCount.set(softFailureCount);
            // Every startup counts as one soft failure and turns off the tenant flags until
            // EnableTask runs. With a stored count of 2, this startup escalates to a hard failure.
            // The in-memory count is set first, because the submitted task reads it.
            session.handleSoftFailure();

            try {
                // Registers the refresh-token listener only when the tenant gate class loads; a
                // missing or failing gate turns into a hard failure below.
                Class.forName("com.crittercism.tenantgate.CrittercismTenantGate");
                Logger.info("found tenant gate, setting listener");
                RefreshTokens.RefreshTokenListener listener = new RefreshTokens.RefreshTokenListener(session);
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

            // Runs on the current thread, not on dataExecutor, so the first token check happens
            // during startup.
            new TokenRequestTask(session).run();

            // Without the permission connectivityManager stays null, and that null is passed to
            // the monitor, its listen call and every uploader.
            if (PermissionChecker.hasPermission(session.application, "android.permission.ACCESS_NETWORK_STATE")) {
                session.connectivityManager = (ConnectivityManager) session.application.getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            // The monitor is set up before it starts listening, so the first callback already sees
            // the cellular setting and the session listener.
            session.networkMonitor.connectivityManager = session.connectivityManager;

            session.networkMonitor.allowCellular = !session.wifiOnly;
            // The listeners list is locked on itself while adding, matching how the monitor guards
            // it.
            synchronized (session.networkMonitor.listeners) {
                session.networkMonitor.listeners.add(new AvailabilityListener(session));
            }
            session.networkMonitor.listen(session.connectivityManager);

            AppSettings config = session.config;

            // Returning here leaves uploaders empty and both crash sender fields null, but the
            // token request and network monitoring set up above stay active.
            if (session.httpConnector.sslSocketFactory == null) {
                Logger.info("unable to initialize reporters");
                return;
            }

            // The opt-out state is read once and applied to every uploader through setPaused.
            boolean shouldPause = new OptOutChecker(session.application)
                    .isOptedOut();

            // Each DataSender takes a queue, a request builder, a label and three config keys: its
            // enable flag, its send interval and its last-send time.
            DataSender deploymentLookupUploader = new DataSender(session.endpoints,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.httpConnector, session.deploymentLookupQueue,
                    new QueuedEvent.DeploymentLookupBuilder(session.deviceInfo),
                    "DH-DEPLOYMENT",
                    config,
                    AppSettings.DEPLOYMENT_ENABLED,
                    AppSettings.DEPLOYMENT_SEND_INTERVAL,
                    AppSettings.DEPLOYMENT_LAST_SEND);
            // The deployment response handler also gets the deployment queue and the
            // DEPLOYMENT_LOOKUP_ENABLED key that DeploymentLookupTask checks.
            deploymentLookupUploader.listener = new DeploymentHandler(config, session.endpoints, session.dataExecutor, session.deploymentLookupQueue, AppSettings.DEPLOYMENT_LOOKUP_ENABLED, session);
            session.uploaders.add(deploymentLookupUploader);

            deploymentLookupUploader.setConnectivityManager( session.connectivityManager );
            deploymentLookupUploader.allowCellular = !session.wifiOnly;
            deploymentLookupUploader.setPaused( shouldPause );

            DataSender authUploader = new DataSender(session.endpoints,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.httpConnector, session.accessTokenQueue,
                    new AccessTokenEvent.AccessTokenRequestBuilder(session.deviceInfo),
                    "DH-AUTH",
                    config,
                    AppSettings.AUTH_ENABLED,
                    AppSettings.AUTH_SEND_INTERVAL,
                    AppSettings.AUTH_LAST_SEND);
            // Token responses are handled by AccessTokenResponseHandler, which gets the config and
            // this session.
            authUploader.listener = new AccessTokenResponseHandler(config, session);
            session.uploaders.add(authUploader);
            authUploader.setConnectivityManager( session.connectivityManager );
            authUploader.allowCellular = !session.wifiOnly;
            authUploader.setPaused( shouldPause );

            // The tenant request builders from here on receive tokenManager, unlike the deployment
            // and token builders above.
            DataSender appLoadUploader = new DataSender(session.endpoints,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.httpConnector, session.appLoadQueue,
                    new TenantAppLoadRequestBuilder(session.deviceInfo, config, session.tokenManager),
                    "TENANT-APPLOADS",
                    config,
                    AppSettings.APPLOADS_ENABLED,
                    AppSettings.APPLOADS_SEND_INTERVAL,
                    AppSettings.APPLOADS_LAST_SEND);
            session.uploaders.add(appLoadUploader);

            appLoadUploader.setConnectivityManager( session.connectivityManager );
            appLoadUploader.allowCellular = !session.wifiOnly;
            appLoadUploader.setPaused( shouldPause );

            DataSender breadcrumbUploader = new DataSender(session.endpoints,
                    session.dataExecutor,
                    session.sessionExecutor, 
                    session.httpConnector, session.breadcrumbQueue,
                    new TenantBreadcrumbRequestBuilder( session.deviceInfo, config, session.tokenManager),
                    "TENANT-BC",
                    config,
                    AppSettings.BREADCRUMBS_ENABLED,
                    AppSettings.BREADCRUMBS_SEND_INTERVAL,
                    AppSettings.BREADCRUMBS_LAST_SEND);
            session.uploaders.add(breadcrumbUploader);

            breadcrumbUploader.setConnectivityManager( session.connectivityManager );
            breadcrumbUploader.allowCellular = !session.wifiOnly;
            breadcrumbUploader.setPaused( shouldPause );

            DataSender userflowUploader = new DataSender(session.endpoints,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.httpConnector, session.userflowQueue,
                    new TenantUserFlowRequest(session.deviceInfo, config, session.tokenManager),
                    "TENANT-UF",
                    config,
                    AppSettings.USERFLOWS_ENABLED,
                    AppSettings.USERFLOWS_SEND_INTERVAL,
                    AppSettings.USERFLOWS_LAST_SEND);
            session.uploaders.add(userflowUploader);

            userflowUploader.setConnectivityManager( session.connectivityManager );
            userflowUploader.allowCellular = !session.wifiOnly;
            userflowUploader.setPaused( shouldPause );

            DataSender netEventUploader = new DataSender(session.endpoints,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.httpConnector, session.netEventQueue,
                    new TenantNetEventRequest(session.deviceInfo, config, session.tokenManager),
                    "TENANT-NET-EVENTS",
                    config,
                    AppSettings.NET_ENABLED,
                    AppSettings.NET_SEND_INTERVAL,
                    AppSettings.NET_LAST_SEND);
            session.uploaders.add(netEventUploader);

            netEventUploader.setConnectivityManager( session.connectivityManager );
            netEventUploader.allowCellular = !session.wifiOnly;
            netEventUploader.setPaused( shouldPause );

            // Uses the same NET_ENABLED, NET_SEND_INTERVAL and NET_LAST_SEND keys as the net event
            // sender, so both share one switch and one send schedule.
            DataSender netErrorUploader = new DataSender(session.endpoints,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.httpConnector, session.netErrorQueue,
                    new TenantNetErrorRequest( session.deviceInfo, config, session.tokenManager),
                    "DH-NET-ERRORS",
                    config,
                    AppSettings.NET_ENABLED,
                    AppSettings.NET_SEND_INTERVAL,
                    AppSettings.NET_LAST_SEND);
            session.uploaders.add(netErrorUploader);

            netErrorUploader.setConnectivityManager( session.connectivityManager );
            netErrorUploader.allowCellular = !session.wifiOnly;
            netErrorUploader.setPaused( shouldPause );

            DataSender crashUploader = new DataSender(session.endpoints, 
                    session.dataExecutor,
                    session.sessionExecutor, 
                    session.httpConnector, session.crashQueue,
                    new TenantCrashRequest( session.deviceInfo, config, session.tokenManager),
                    "TENANT-CRASH",
                    config,
                    AppSettings.CRASH_ENABLED,
                    AppSettings.CRASH_SEND_INTERVAL,
                    AppSettings.CRASH_LAST_SEND);
            session.uploaders.add(crashUploader);
            // Also kept in a field, so other code can reach the crash sender without searching
            // uploaders.
            session.crashUploader = crashUploader;

            crashUploader.setConnectivityManager( session.connectivityManager );
            crashUploader.allowCellular = !session.wifiOnly;
            crashUploader.setPaused( shouldPause );

            // Shares CRASH_ENABLED and CRASH_SEND_INTERVAL with the crash sender but keeps its own
            // last-send key, PLUGIN_CRASH_LAST_SEND.
            DataSender pluginCrashUploader = new DataSender(session.endpoints,
                    session.dataExecutor,
                    session.sessionExecutor,
                    session.httpConnector,
                    session.pluginCrashQueue,
                    new TenantPluginCrashRequest( session.deviceInfo, config, session.tokenManager),
                    "TENANT-PLUGIN-CRASH",
                    config,
                    AppSettings.CRASH_ENABLED,
                    AppSettings.CRASH_SEND_INTERVAL,
                    AppSettings.PLUGIN_CRASH_LAST_SEND);
            session.uploaders.add(pluginCrashUploader);
            session.pluginCrashUploader = pluginCrashUploader;

            pluginCrashUploader.setConnectivityManager( session.connectivityManager );
            pluginCrashUploader.allowCellular = !session.wifiOnly;
            pluginCrashUploader.setPaused( shouldPause );
        }
    }

    /**
     * Registered with the network monitor by StartupTask, so regained connectivity triggers
     * another token check.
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
        // The tenantOnly argument is only logged here; it is stored below only when this is the
        // first request.
        if ( tenantOnly ) {
            Logger.debug( "requesting tenant-only app load" );
        }
        else {
            Logger.debug( "requesting non tenant-only app load" );
        }
        // A repeated call returns before tenantOnly is touched, so the first caller's value stays.
        // AppLoadTask reads it when it runs.
        if ( appLoadRequested.getAndSet(true) ) {
            Logger.debug( "tenant manager unexpectedly found that app load was already requested" );
            return;
        }
        this.tenantOnly = tenantOnly;
    }

    /**
     * Persists the pending userflow, if there is one, as a tenant event regardless of the
     * local-events flag. It is still dropped when userFlowsEnabled or shouldTrackUserFlows is
     * off at the time the task runs.
     */
    public final void flushPendingUserflow() {
        // getAndSet(null) hands the builder to exactly one caller, even when several flush at
        // once.
        final UserFlowEvent.UserFlowEventBuilder builder = pendingUserflow.getAndSet(null);
        if ( builder == null) {
            return;
        }
        // The builder is marked tenant before the task runs, so the localEventsEnabled value read
        // below cannot change it.
        builder.tenant = true;
        dataExecutor.execute( new Runnable() {
            public final void run() {
                // Only this path checks userFlowsEnabled; persistUserflow and
                // persistUserflowImmediately rely on the flags their callers pass.
                if ( !config.get(AppSettings.userFlowsEnabled) )
                    return;
                final boolean localEventsEnabled = config.get(AppSettings.shouldTrackHandledCrashes);
                final boolean enabled = config.get(AppSettings.shouldTrackUserFlows);
                final float rate = config.get(AppSettings.userFlowSampleRate);
                persistUserflowNow(builder, localEventsEnabled, enabled, rate);
            }
        });
    }

    /**
     * The flags and rate are the caller's values captured at call time, not config values read
     * when the task runs.
     */
    public final void persistUserflow( final UserFlowEvent.UserFlowEventBuilder builder, final boolean localEventsEnabled, final boolean enabled, final float rate ) {
        dataExecutor.execute( new Runnable() {
            public final void run() {
                persistUserflowNow(builder, localEventsEnabled, enabled, rate);
            }
        });
    }

    /**
     * Runs on the caller's thread and adds to userflowQueue before it returns.
     */
    public final void persistUserflowImmediately( UserFlowEvent.UserFlowEventBuilder builder, boolean localEventsEnabled, boolean enabled, float rate ) {
        persistUserflowNow(builder, localEventsEnabled, enabled, rate);
    }

    /**
     * When enabled is false nothing is built and the event is dropped. When localEventsEnabled is
     * false the event is marked tenant; otherwise the builder's own tenant value is kept.
     */
    private void persistUserflowNow( UserFlowEvent.UserFlowEventBuilder builder, boolean localEventsEnabled, boolean enabled, float rate ) {
        // Example: enabled true, localEventsEnabled false; the event is marked tenant, gets the
        // rate and is queued.
        if ( enabled ) {
            if ( !localEventsEnabled )
                builder.tenant = true;
            final UserFlowEvent event = builder.build();
            event.rate = rate;
            userflowQueue.add( event );
            Logger.info( "persisted: tenant userflow: \"" + event.flowName + "\", " + event.uuid );
        }
    }

    public final void persistBreadcrumb(final Breadcrumb.Builder builder) {
        // Both flags and BREADCRUMB_RATE are read when the task runs, so a disable made before
        // that drops the breadcrumb.
        dataExecutor.execute(new Runnable() {
            public final void run() {
                boolean localEventsEnabled = config.get( AppSettings.shouldTrackHandledCrashes );
                boolean enabled = config.get( AppSettings.shouldTrackBreadcrumbs );
                if ( enabled ) {
                    if ( !localEventsEnabled )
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
     * Queues one deployment lookup for a UUID, but only while DEPLOYMENT_LOOKUP_ENABLED is on.
     */
    static final class DeploymentLookupTask implements Runnable
    {
        final UUID uuid;
        final CrittercismSession session;

        DeploymentLookupTask(CrittercismSession session, UUID uuid) {
            this.session = session;
            this.uuid = uuid;
        }

        public final void run() {
            if (this.session.config.get(AppSettings.DEPLOYMENT_LOOKUP_ENABLED).booleanValue()) {
                // The lookup queue is built with size 1 and is drained by the deployment sender.
                this.session.deploymentLookupQueue.add(new QueuedEvent(this.uuid));

                Logger.debug("added event for deployment lookup request");
            }
        }
    }

    /**
     * Queues a token request event for the given claims, and does nothing when the claims are null
     * or the request flag is off.
     */
    static final class AccessTokenTask implements Runnable
    {
        final TokenClaims accessToken;
        final CrittercismSession session;

        AccessTokenTask(CrittercismSession session, TokenClaims accessToken) {
            this.session = session;
            this.accessToken = accessToken;
        }

        public final void run() {
            if ((this.session.config.get(AppSettings.ACCESS_TOKEN_REQUEST_ENABLED).booleanValue()) && (this.accessToken != null)) {
                // The queue is cleared before the add, so only the newest claims are waiting to be
                // sent.
                this.session.accessTokenQueue.clear();

                this.session.accessTokenQueue.add(new AccessTokenEvent(this.accessToken));

                Logger.debug("added event for access token request");
            }
        }
    }

    /**
     * Reverses disableTenantEvents for the same five flags and restarts the soft-failure cycle. It
     * leaves tokenRequestInProgress unchanged.
     */
    public static final class EnableTask
            implements Runnable {
        private final CrittercismSession session;

        public EnableTask(CrittercismSession session) {
            this.session = session;
        }

        public final void run() {
            this.session.config.set(AppSettings.shouldTrackAppLoad, Boolean.valueOf(true));
            this.session.config.set(AppSettings.shouldTrackBreadcrumbs, Boolean.valueOf(true));
            this.session.config.set(AppSettings.shouldTrackUserFlows, Boolean.valueOf(true));
            this.session.config.set(AppSettings.netErrorsEnabled, Boolean.valueOf(true));
            this.session.config.set(AppSettings.crashesEnabled, Boolean.valueOf(true));

            this.session.config.set(AppSettings.SOFT_FAILURE_COUNT, Long.valueOf(0L));

            // The in-memory and stored counts both end at 0, so the next two soft failures stay
            // soft and the third escalates.
            this.session.softFailureCount.set(0L);
            this.session.config.set(AppSettings.SOFT_FAILURE_COUNT, Long.valueOf(0L));
        }
    }

    /**
     * Persists one app load built by the caller; the flags and sample rate are read when it runs.
     */
    public static final class AppLoadTask implements Runnable
    {
        final AppLoadEvent.AppLoadEventBuilder builder;
        final CrittercismSession session;

        public AppLoadTask(CrittercismSession session, AppLoadEvent.AppLoadEventBuilder builder) {
            this.session = session;
            this.builder = builder;
        }

        public final void run() {
            boolean localEventsEnabled = this.session.config.get(AppSettings.shouldTrackHandledCrashes).booleanValue();
            if (this.session.config.get(AppSettings.shouldTrackAppLoad).booleanValue()) {
                // The event becomes tenant-only when local events are off or when the first
                // requestAppLoad asked for it. Example: local events on and requestAppLoad(false)
                // keep the builder's own value.
                if ((!localEventsEnabled) || (this.session.tenantOnly)) {
                    this.builder.tenantOnly = true;
                }
                AppLoadEvent event = this.builder.build();
                // The sample rate is stored on the event itself, not applied here; the event is
                // queued either way.
                event.rate = this.session.config.get(AppSettings.appLoadSampleRate).floatValue();
                this.session.appLoadQueue.add(event);
                Logger.info("persisted: tenant app load: " + event.timestamp + ", " + event.uuid);
            }
        }
    }

    /**
     * Captures the crash details at construction; run reads the crash flags when it executes and
     * may then queue one report.
     */
    public static final class CrashTask implements Runnable {
        final long erredThread;
        final Map threads;
        final long timestamp;
        final Throwable throwable;
        final CrittercismSession session;

        public CrashTask(CrittercismSession session, Throwable throwable, long erredThread, Map threads, long timestamp) {
            this.session = session;
            this.throwable = throwable;
            this.erredThread = erredThread;
            this.threads = threads;
            this.timestamp = timestamp;
        }

        public final void run() {
            boolean localEventsEnabled = this.session.config.get(AppSettings.shouldTrackHandledCrashes).booleanValue();
            boolean enabled = this.session.config.get(AppSettings.crashesEnabled).booleanValue();

            // The builder is filled before the enable check, so this work is done even when crashes
            // are disabled.
            CrashReport.Builder builder = CrashReport.newBuilder()
                    .withDeviceInfo(this.session.deviceInfo)
                    .withSettings(this.session.config)
                    .withThrowable(this.throwable)
                    .withErredThread(this.erredThread)
                    .withThreads(this.threads)
                    .withTimestamp(this.timestamp);

            // Nothing is queued while crashesEnabled is off, as disableTenantEvents leaves it. Tenant
            // is forced only when local events are off.
            if (enabled) {
                if (!localEventsEnabled)
                    builder.tenant = true;
                CrashReport event = builder.createEvent();
                // crashSampleRate is recorded on the report; this task does not drop any report
                // because of it.
                event.rate = this.session.config.get(AppSettings.crashSampleRate).floatValue();
                this.session.crashQueue.add(event);
                Logger.info("persisted: tenant crash: \"" + event.errorName + "\", " + event.uuid);
            }
        }

    }

    /**
     * Like CrashTask, with a development platform code that is copied onto the event unchanged.
     */
    public static final class PluginCrashTask implements Runnable {
        final long erredThread;
        final Map threads;
        final long timestamp;
        final Throwable throwable;
        final int  developmentPlatform;
        final CrittercismSession session;

        public PluginCrashTask(final CrittercismSession session,
                                    final Throwable throwable,
                                    final long erredThread,
                                    final Map threads,
                                    final long timestamp,
                                    final int  developmentPlatform) {
            this.session = session;
            this.throwable = throwable;
            this.erredThread = erredThread;
            this.threads = threads;
            this.timestamp = timestamp;
            this.developmentPlatform = developmentPlatform;
        }

        public final void run() {
            final boolean localEventsEnabled = this.session.config.get(AppSettings.shouldTrackHandledCrashes).booleanValue();
            final boolean enabled = this.session.config.get(AppSettings.crashesEnabled).booleanValue();

            ExceptionEvent.ExceptionEventBuilder builder = ExceptionEvent.newBuilder()
                    .withDeviceInfo(this.session.deviceInfo)
                    .withSettings(this.session.config)
                    .withThrowable(this.throwable)
                    .withErredThread(this.erredThread)
                    .withThreads(this.threads)
                    .withTimestamp(this.timestamp);

            // Plugin crashes share crashesEnabled and crashSampleRate with crashes, so disabling crashes
            // stops both. Tenant is forced only when local events are off.
            if (enabled) {
                if (!localEventsEnabled)
                    builder.tenant = true;
                final ExceptionEvent event = builder.build();
                event.rate = this.session.config.get(AppSettings.crashSampleRate).floatValue();
                // Plugin crashes are always stored as unhandled, whatever the builder held.
                event.handled = false;

                event.developmentPlatform = this.developmentPlatform;

                this.session.pluginCrashQueue.add(event);
                Logger.info("persisted: tenant crash: \"" + event.exceptionName + "\", " + event.uuid);
            }
        }

    }

    /**
     * Persists one network event built by the caller; the flag and rate are read when it runs.
     */
    public static final class NetworkEventTask implements Runnable {
        final NetworkEvent.NetworkEventBuilder builder;
        final CrittercismSession session;

        public NetworkEventTask(CrittercismSession session, NetworkEvent.NetworkEventBuilder builder) {
            this.session = session;
            this.builder = builder;
        }

        public final void run() {
            boolean localEventsEnabled = this.session.config.get(AppSettings.shouldTrackHandledCrashes).booleanValue();
            // Nothing is queued once netErrorsEnabled is off, as disableTenantEvents leaves it. Tenant
            // is forced only when local events are off; otherwise the builder's value stays.
            if (this.session.config.get(AppSettings.netErrorsEnabled).booleanValue()) {
                if (!localEventsEnabled)
                    this.builder.tenant = true;
                NetworkEvent event = this.builder.build();
                // NETWORK_RATE is recorded on the event; the event is queued whatever the rate is.
                event.rate = this.session.config.get(AppSettings.NETWORK_RATE).floatValue();
                this.session.netEventQueue.add(event);
                Logger.info("persisted: tenant net event");
            }
        }
    }

    /**
     * Persists one network error built by the caller into netErrorQueue, which the net error
     * sender drains.
     */
    public static final class NetworkErrorTask implements Runnable {
        final NetworkErrorEvent.NetworkErrorEventBuilder builder;
        final CrittercismSession session;

        public NetworkErrorTask(CrittercismSession session, NetworkErrorEvent.NetworkErrorEventBuilder builder) {
            this.session = session;
            this.builder = builder;
        }

        public final void run() {
            boolean localEventsEnabled = this.session.config.get(AppSettings.shouldTrackHandledCrashes).booleanValue();
            // Net errors share netErrorsEnabled and NETWORK_RATE with net events, so disabling one
            // disables both. Tenant is forced only when local events are off.
            if (this.session.config.get(AppSettings.netErrorsEnabled).booleanValue()) {
                if (!localEventsEnabled)
                    this.builder.tenant = true;
                NetworkErrorEvent event = this.builder.build();
                // Same rate key as net events, so one setting governs both kinds.
                event.rate = this.session.config.get(AppSettings.NETWORK_RATE).floatValue();
                this.session.netErrorQueue.add(event);
                Logger.info("persisted: tenant net error");
            }
        }
    }
}
