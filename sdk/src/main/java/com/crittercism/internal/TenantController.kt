/*
 * Routes the SDK's events into pre-authentication queues or per-tenant sinks, and moves them
 * between the two as tenant authentication is gained or lost. Each endpoint key, such as APPLOADS
 * or CRASHES, maps to one queue passed to the constructor and one sink created here. The persist
 * methods check tracking flags in settings, mark events tenant where needed, apply a sample rate
 * and add the event to the sink; most of them run through dataExecutor. onAuthenticated stores the
 * org and token, starts telemetry and drains every queue into its sink. clearTenantData stops
 * telemetry, turns tracking off and sends non-tenant events back to the queues.
 */
package com.crittercism.internal

import android.app.Application
import android.net.ConnectivityManager

import androidx.annotation.VisibleForTesting

import com.crittercism.app.AppSettings
import com.crittercism.app.CrittercismConfig

import java.util.LinkedList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class TenantController(
    @JvmField
    var application: Application,
    @JvmField
    var backgroundExecutor: ScheduledExecutorService,
    @JvmField
    var dataExecutor: ScheduledExecutorService,
    @JvmField
    var settings: AppSettings,
    @JvmField
    var deviceInfo: DeviceInfo,
    @JvmField var config: EndpointConfig,
    @JvmField
    var httpConnector: HttpConnector,
    inMemory: Boolean,
    @JvmField
    val networkMonitor: NetworkMonitor,
    appLoadEventQueue: Repository<AppLoadEvent>,
    breadcrumbQueue: Repository<Breadcrumb>,
    userFlowQueue: Repository<UserFlowEvent>,
    netEventQueue: Repository<NetEventRecord>,
    netErrorQueue: Repository<NetErrorRecord>,
    crashQueue: Repository<CrashReport>,
    pluginCrashQueue: Repository<ExceptionEvent>,
    @JvmField var crittercismConfig: CrittercismConfig,
) {
    @VisibleForTesting
    @JvmField var deploymentLookupQueue = InMemoryEventStore<QueuedEvent>(1)

    @VisibleForTesting
    @JvmField var accessTokenQueue = InMemoryEventStore<AccessTokenEvent>(1)

    /**
     * Must hold the same keys as dataQueues. onAuthenticated and clearTenantData look up the other
     * map with !! for each key, so a missing key throws NullPointerException.
     */
    @VisibleForTesting
    @JvmField var dataSinks = HashMap<String, Repository<BaseEvent2>>()
    var dataQueues = HashMap<String, Repository<BaseEvent2>>()
    @JvmField var reporters = LinkedList<DataReporter>()

    /**
     * Read once from crittercismConfig when the controller is built.
     */
    @JvmField var allowsCellularAccess = crittercismConfig.allowsCellularAccess()
    /**
     * Set by requestAppLoad and cleared by submitAppLoad, so each request yields at most one app
     * load.
     */
    val appLoadRequested = AtomicBoolean(false)
    /**
     * Holds at most one waiting flow builder; submitPendingUserFlow, called from onAuthenticated,
     * takes and clears it in one atomic step.
     */
    @JvmField val pendingUserFlow = AtomicReference<UserFlowEvent.UserFlowEventBuilder?>()
    /**
     * Volatile because requestAppLoad writes it on the caller's thread while persistAppLoad reads
     * it on dataExecutor.
     */
    @Volatile
    var tenantOnly = false

    @VisibleForTesting
    @JvmField var crashFlusher: DataReporter? = null

    @VisibleForTesting
    @JvmField var pluginCrashFlusher: DataReporter? = null

    @JvmField
    var connectivityManager: ConnectivityManager? = null

    /**
     * getInstance hands back one shared AuthTokenCache, and the token itself lives in the
     * companion field AuthTokenCache.tokenCache, so every controller sees the same token.
     */
    @JvmField
    val tokenCache = AuthTokenCache.getInstance(this)

    init {
        // Events wait in the queues until a tenant is authenticated, then move to the sinks.
        dataSinks["APPLOADS"] = AppLoadEvent.createTenantStore(application, inMemory) as Repository<BaseEvent2>
        dataSinks["BREADCRUMBS"] = Breadcrumb.createTenantStore(application, inMemory) as Repository<BaseEvent2>
        dataSinks["NET_ERRORS"] = NetErrorRecord.tenantQueue(application, inMemory) as Repository<BaseEvent2>
        dataSinks["NET_EVENTS"] = NetEventRecord.tenantQueue(application, inMemory) as Repository<BaseEvent2>
        dataSinks["USERFLOWS"] = UserFlowEvent.tenantQueue(application, inMemory) as Repository<BaseEvent2>
        dataSinks["CRASHES"] = CrashReport.tenantCrashesQueue(application, inMemory) as Repository<BaseEvent2>
        dataSinks["PLUGIN_CRASHES"] = ExceptionEvent.tenantQueue(application, inMemory) as Repository<BaseEvent2>
        dataQueues["APPLOADS"] = appLoadEventQueue as Repository<BaseEvent2>
        dataQueues["BREADCRUMBS"] = breadcrumbQueue as Repository<BaseEvent2>
        dataQueues["NET_ERRORS"] = netErrorQueue as Repository<BaseEvent2>
        dataQueues["NET_EVENTS"] = netEventQueue as Repository<BaseEvent2>
        dataQueues["USERFLOWS"] = userFlowQueue as Repository<BaseEvent2>
        dataQueues["CRASHES"] = crashQueue as Repository<BaseEvent2>
        dataQueues["PLUGIN_CRASHES"] = pluginCrashQueue as Repository<BaseEvent2>
    }

    /**
     * Only the submit is synchronized; the flush runs later on dataExecutor, so callers do not
     * block on the send check.
     */
    @Synchronized
    fun requestSessionFlush() {
        val flush = Runnable { flushSessionData() }
        Logger.verbose(" flushSessionData dataExecutor  submit")
        dataExecutor.submit(flush)
    }

    private fun flushSessionData() {
        val sendIntervalMillis = settings[AppSettings.sendIntervalMillis]
        val lastSendMillis = settings[AppSettings.lastSendTimeMillis]
        val timeTillNextSend = IsoClock.remainingMillis(
            sendIntervalMillis,
            lastSendMillis
        )
        Logger.verbose(" flushSessionData timeTillNextSend $timeTillNextSend")
        // Sends only when the remaining time is exactly 0. lastSendTimeMillis is stored before the
        // reporters run, so the next flush measures from this send.
        if (timeTillNextSend == 0L) {
            settings[AppSettings.lastSendTimeMillis] = System.currentTimeMillis()
            for (reporter in reporters) {
                try {
                    reporter.scheduleImmediateSend()
                } catch (e: InterruptedException) {
                    Logger.verbose(e)
                    // Restores the interrupt flag for the dataExecutor thread; the loop still goes
                    // on to the remaining reporters.
                    Thread.currentThread().interrupt()
                } catch (e: ExecutionException) {
                    Logger.verbose(e)
                }
            }
        }
    }

    fun submitAppLoad() {
        // getAndSet(false) consumes the request: only the first call after requestAppLoad goes on,
        // and a call with no request returns at once.
        if (!appLoadRequested.getAndSet(false)) {
            return
        }
        // Session and settings are captured on the caller's thread; the tracking checks happen
        // later in persistAppLoad.
        val builder: AppLoadEvent.AppLoadEventBuilder = AppLoadEvent.AppLoadEventBuilder()
            .withSession(deviceInfo)
            .withAppSettings(settings)
        dataExecutor.execute { persistAppLoad(builder) }
    }

    /**
     * Incomplete flows are dropped. When continueTracking is false, the builder is marked tenant
     * before building.
     */
    fun persistUserFlow(builder: UserFlowEvent.UserFlowEventBuilder, continueTracking: Boolean, complete: Boolean, rate: Float) {
        if (!complete) {
            return
        }
        if (!continueTracking) {
            builder.tenant = true
        }
        val flow = builder.build()
        flow.setRate(rate)
        // Uses the USERFLOWS sink created in init.
        dataSinks["USERFLOWS"]!!.add(flow)
        Logger.debug("persisted: tenant userflow: \"" + flow.flowName + "\", " + flow.uuid)
    }

    fun onAuthenticated(orgId: String, authToken: AuthToken) {
        // A blank org id clears all tenant data and returns before any token is cached.
        if(StringUtils.isBlank(orgId)) {
            clearTenantData()
            Logger.debug("New Access Token has no OG, discarding and hard failing tenant.")
            return
        }
        val existingOrgId = settings[AppSettings.orgId]
        // Only a change away from a stored, non-empty org stops telemetry and drops the old token.
        // When the stored org is empty, this step is skipped.
        if (orgId != existingOrgId && existingOrgId.isNotEmpty()) {
            // Every start and stop is locked on the TelemetrySDKDelegateImpl class, here and in
            // clearTenantData, so they never run at the same time.
            synchronized(TelemetrySDKDelegateImpl::class.java) {
                TelemetrySDKDelegateImpl.stopTelemetry()
            }
            AuthTokenCache.tokenCache = null
        }
        // The org and token are stored before any work is queued below, so that work runs after
        // they are set.
        settings[AppSettings.orgId] = orgId
        AuthTokenCache.tokenCache = authToken
        dataExecutor.submit(FlagUpdateRunnable(this))
        submitAppLoad()
        submitPendingUserFlow()
        synchronized(TelemetrySDKDelegateImpl::class.java) {
            TelemetrySDKDelegateImpl.startTelemetry()
        }


        // Moves events one by one: each is removed from its queue by name and added to the sink
        // with the same key. Example: three breadcrumbs waiting in BREADCRUMBS end up in the
        // BREADCRUMBS sink, and the queue is left empty.
        for (endpoint in dataQueues.keys) {
            val sink: Repository<BaseEvent2>? = dataSinks[endpoint]
            val queue: Repository<BaseEvent2>? = dataQueues[endpoint]
            for (event in queue!!.getAll()) {
                queue.remove(event.name)
                sink!!.add(event)
            }
        }
        // AUTHENTICATED is posted only after every queue has been drained, and then every reporter
        // gets scheduleSend.
        AuthStateManager.authStateQueue.submit(AuthStateUpdater(AuthStateManager.AuthState.AUTHENTICATED))
        for (reporter: DataReporter in reporters) {
            reporter.scheduleSend()
        }
    }

    /**
     * Disables tracking and empties every sink. Events that are not tenant events go back to their
     * queues, and tenant events are discarded.
     */
    fun clearTenantData() {
        synchronized(TelemetrySDKDelegateImpl::class.java) {
            TelemetrySDKDelegateImpl.stopTelemetry()
        }
        // With the token cleared, AuthTokenCache.getToken returns null until the next
        // onAuthenticated.
        AuthTokenCache.tokenCache = null
        // With these off, the app load, breadcrumb, crash, plugin crash, net error and net event
        // persist methods return early. persistUserFlowIfEnabled then passes complete as false, so
        // flows are dropped.
        settings[AppSettings.shouldTrackAppLoad] = false
        settings[AppSettings.shouldTrackBreadcrumbs] = false
        settings[AppSettings.shouldTrackUserFlows] = false
        settings[AppSettings.netErrorsEnabled] = false
        settings[AppSettings.crashesEnabled] = false
        for (endpoint in dataSinks.keys) {
            val sink: Repository<BaseEvent2>? = dataSinks[endpoint]
            val queue: Repository<BaseEvent2>? = dataQueues[endpoint]
            // Example: a CRASHES sink holding one tenant crash and one non-tenant crash ends up
            // empty, and only the non-tenant crash is added back to the CRASHES queue.
            for (event in sink!!.getAll()) {
                sink.remove(event.name)
                if (!event.isTenant) {
                    queue!!.add(event)
                }
            }
        }
    }

    fun requestAppLoad(tenantOnly: Boolean) {
        if (tenantOnly) {
            Logger.info("requesting tenant-only app load")
        } else {
            Logger.info("requesting non tenant-only app load")
        }
        // A second request made before submitAppLoad consumes the first is logged and ignored, and
        // its tenantOnly value is not applied.
        if (appLoadRequested.getAndSet(true)) {
            Logger.info("tenant manager unexpectedly found that app load was already requested")
            return
        }
        // persistAppLoad reads this later and then marks the event tenantOnly.
        this.tenantOnly = tenantOnly
    }

    fun submitPendingUserFlow() {
        // Runs only if a flow is pending. It is marked tenant before it is handed to
        // dataExecutor.
        val builder = pendingUserFlow.getAndSet(null) ?: return
        builder.tenant = true
        // The dataExecutor task rechecks userFlowsEnabled before persisting.
        dataExecutor.execute { persistUserFlowIfEnabled(builder) }
    }

    fun submitUserFlow(
        builder: UserFlowEvent.UserFlowEventBuilder, continueTracking: Boolean, complete: Boolean, rate: Float) {
        // Nothing is checked here; persistUserFlow drops incomplete flows later, on dataExecutor.
        dataExecutor.execute { persistUserFlow(builder, continueTracking, complete, rate) }
    }

    fun submitNetEvent(builder: NetEventRecord.NetEventBuilder) {
        dataExecutor.execute { persistNetEvent(builder) }
    }

    fun submitNetError(error: BaseEvent<NetErrorRecord>) {
        dataExecutor.execute { persistNetError(error) }
    }

    /**
     * No dataExecutor submit wraps this call here, so it runs on the caller's thread.
     */
    fun persistBreadcrumb(builder: Breadcrumb.Builder) {
        val allowNonFatals: Boolean = settings[AppSettings.shouldTrackHandledCrashes]
        if (!settings[AppSettings.shouldTrackBreadcrumbs]) {
            return
        }
        if (!allowNonFatals) {
            builder.tenant = true
        }
        val breadcrumb = builder.build()
        breadcrumb.setRate(settings[AppSettings.BREADCRUMB_RATE])
        dataSinks["BREADCRUMBS"]!!.add(breadcrumb)
        Logger.debug("persisted: tenant breadcrumb: \"" + breadcrumb.message + "\", id:" + breadcrumb.uuid + ", timestamp" + breadcrumb.timestamp)
    }

    fun submitCrash(
        ex: Throwable, timestampMs: Long, threadTraces: Map<Thread, Array<StackTraceElement>>, sessionStartTimeMs: Long
    ): Future<*> {
        // Returns the Future so a caller can wait until the crash has been stored.
        return dataExecutor.submit(Runnable { persistCrash(ex, timestampMs, threadTraces, sessionStartTimeMs) })
    }

    fun submitPluginCrash(
        ex: Throwable, timestampMs: Long, threadTraces: Map<Thread, Array<StackTraceElement>>, sessionStartTimeMs: Long, pluginCode: Int
    ): Future<*> {
        return dataExecutor.submit(Runnable { persistPluginCrash(ex, timestampMs, threadTraces, sessionStartTimeMs, pluginCode) })
    }

    private fun persistPluginCrash(
        ex: Throwable, timestampMs: Long, threadTraces: Map<Thread, Array<StackTraceElement>>, sessionStartTimeMs: Long, pluginCode: Int
    ) {
        val allowNonFatals = settings[AppSettings.shouldTrackHandledCrashes]
        val allowCrashes: Boolean = settings[AppSettings.crashesEnabled]
        // The builder is filled before the crashesEnabled check. When crashes are off, it is
        // dropped without being built.
        val builder: ExceptionEvent.ExceptionEventBuilder = ExceptionEvent.ExceptionEventBuilder()
            .withDeviceInfo(deviceInfo)
            .withSettings(settings)
            .withThrowable(ex)
            .withErredThread(sessionStartTimeMs)
            .withThreads(threadTraces)
            .withTimestamp(timestampMs)
        if (!allowCrashes) {
            return
        }
        if (!allowNonFatals) {
            builder.tenant = true
        }
        // The built event is marked unhandled and tagged with pluginCode before it is
        // stored.
        val crash: ExceptionEvent = builder.build()
        crash.setRate(settings[AppSettings.crashSampleRate])
        crash.handled = false
        crash.developmentPlatform = pluginCode
        dataSinks["PLUGIN_CRASHES"]!!.add(crash)
        Logger.debug("persisted: tenant crash: \"" + crash.tenant + "\", " + crash.uuid)
    }

    private fun persistNetError(builder: BaseEvent<NetErrorRecord>) {
        val allowNonFatals: Boolean = settings[AppSettings.shouldTrackHandledCrashes]
        val allowNetErrors: Boolean = settings[AppSettings.netErrorsEnabled]
        if (!allowNetErrors) {
            return
        }
        if (!allowNonFatals) {
            builder.tenant = true
        }
        // The event is created only after the tenant flag is set on the builder, so the flag
        // carries into the stored record.
        val netError: NetErrorRecord = builder.createEvent()
        netError.setRate(settings[AppSettings.NETWORK_RATE])
        dataSinks["NET_ERRORS"]!!.add(netError)
        Logger.debug("persisted: tenant net error")
    }

    private fun persistNetEvent(builder: NetEventRecord.NetEventBuilder) {
        val allowNonFatals: Boolean = settings[AppSettings.shouldTrackHandledCrashes]
        // Net events are gated by netErrorsEnabled and use NETWORK_RATE, so turning off net
        // errors also stops net events.
        val allowNetErrors: Boolean = settings[AppSettings.netErrorsEnabled]
        if (!allowNetErrors) {
            return
        }
        if (!allowNonFatals) {
            builder.tenant = true
        }
        val netEvent: NetEventRecord = builder.build()
        netEvent.setRate(settings[AppSettings.NETWORK_RATE])
        dataSinks["NET_EVENTS"]!!.add(netEvent)
        Logger.debug("persisted: tenant net event")
    }

    private fun persistCrash(
        ex: Throwable, timestampMs: Long, threadTraces: Map<Thread, Array<StackTraceElement>>, sessionStartTimeMs: Long
    ) {
        val allowNonFatals = settings[AppSettings.shouldTrackHandledCrashes]
        val allowCrashes: Boolean = settings[AppSettings.crashesEnabled]
        val builder: CrashReport.Builder = CrashReport.Builder()
            .withDeviceInfo(deviceInfo)
            .withSettings(settings)
            .withThrowable(ex)
            .withErredThread(sessionStartTimeMs)
            .withThreads(threadTraces)
            .withTimestamp(timestampMs)
        if (!allowCrashes) {
            return
        }
        // With handled-crash tracking off, even this crash is marked tenant, the same rule the
        // other persist methods use.
        if (!allowNonFatals) {
            builder.tenant = true
        }
        val crash: CrashReport = builder.createEvent()
        crash.setRate(settings[AppSettings.crashSampleRate])
        dataSinks["CRASHES"]!!.add(crash)
        Logger.debug("persisted: tenant crash: \"" + crash.tenantOnly + "\", " + crash.uuid)
    }

    private fun persistAppLoad(builder: AppLoadEvent.AppLoadEventBuilder) {
        val allowNonFatals: Boolean = settings[AppSettings.shouldTrackHandledCrashes]
        val allowsAppLoads: Boolean = settings[AppSettings.shouldTrackAppLoad]
        if (!allowsAppLoads) {
            return
        }
        // Example: with handled crashes tracked, the event is tenantOnly only when the last
        // accepted requestAppLoad passed true; with them untracked, it always is.
        if (!allowNonFatals || tenantOnly) {
            builder.tenantOnly = true
        }
        val appLoad = builder.build()
        appLoad.setRate(settings[AppSettings.appLoadSampleRate])
        dataSinks["APPLOADS"]!!.add(appLoad)
        Logger.debug("persisted: tenant app load: " + appLoad.timestamp + ", " + appLoad.uuid)
    }

    private fun persistUserFlowIfEnabled(builder: UserFlowEvent.UserFlowEventBuilder) {
        // With userFlowsEnabled off, the flow is dropped here. Otherwise,
        // shouldTrackHandledCrashes becomes continueTracking and shouldTrackUserFlows becomes
        // complete, so a flow is stored only while shouldTrackUserFlows is true.
        if (!settings[AppSettings.userFlowsEnabled]) {
            return
        }
        val allowNonFatals: Boolean = settings[AppSettings.shouldTrackHandledCrashes]
        val allowFlows: Boolean = settings[AppSettings.shouldTrackUserFlows]
        persistUserFlow(builder, allowNonFatals, allowFlows, settings[AppSettings.userFlowSampleRate])
    }
}
