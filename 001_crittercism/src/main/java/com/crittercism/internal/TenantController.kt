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

/**
 * Every event type has a queue that holds events before authentication and a sink for the tenant.
 * onAuthenticated and clearTenantData move events between the two.
 */
class TenantController(
    var application: Application,
    var backgroundExecutor: ScheduledExecutorService,
    var dataExecutor: ScheduledExecutorService,
    var settings: AppSettings,
    var appInfo: DeviceInfo,
    var deviceInfo: RequestContext,
    var sessionManager: HttpConnector,
    isParse: Boolean,
    val idProvider: NetworkMonitor,
    appLoadEventQueue: Repository<AppLoadEvent>,
    breadcrumbQueue: Repository<Breadcrumb>,
    userFlowQueue: Repository<UserFlowEvent>,
    netEventQueue: Repository<NetEventRecord>,
    netErrorQueue: Repository<NetErrorRecord>,
    crashQueue: Repository<CrashReport>,
    pluginCrashQueue: Repository<HandledExceptionEvent>,
    var config: CrittercismConfig,
) {
    @VisibleForTesting
    var appLoadQueue = InMemoryEventStore<AppLoadEvent>(1)

    @VisibleForTesting
    var tenantLoadQueue = InMemoryEventStore<AppLoadEvent>(1)

    @VisibleForTesting
    var dataSinks = HashMap<String, Repository<TrackedEvent>>()
    var dataQueues = HashMap<String, Repository<TrackedEvent>>()
    var sessionTasks = LinkedList<DataReporter<*>>()

    /**
     * Read once from config at construction time.
     */
    var allowsCellularAccess = config.allowsCellularAccess()
    /**
     * Set by requestAppLoad and consumed by submitAppLoad, so each request yields at most one app
     * load.
     */
    val appLoadRequested = AtomicBoolean(false)
    /**
     * Holds at most one user flow waiting for authentication. submitPendingUserFlow takes it out
     * atomically.
     */
    val pendingUserFlow = AtomicReference<UserFlowEvent.Builder?>()
    @Volatile
    var tenantOnly = false

    @VisibleForTesting
    var sessionFlusher: DataReporter<*>? = null

    @VisibleForTesting
    var tenantSessionTask: DataReporter<*>? = null

    var connectivityManager: ConnectivityManager? = null

    val tokenCache = AuthTokenCache.getInstance(this)

    init {
        // Events wait in the queues until a tenant is authenticated, then move to the sinks.
        dataSinks["APPLOADS"] = AppLoadEvent.createRepository(application, isParse) as Repository<TrackedEvent>
        dataSinks["BREADCRUMBS"] = Breadcrumb.createRepository(application, isParse) as Repository<TrackedEvent>
        dataSinks["NET_ERRORS"] = NetErrorRecord.createRepository(application, isParse) as Repository<TrackedEvent>
        dataSinks["NET_EVENTS"] = NetEventRecord.createRepository(application, isParse) as Repository<TrackedEvent>
        dataSinks["USERFLOWS"] = UserFlowEvent.createRepository(application, isParse) as Repository<TrackedEvent>
        dataSinks["CRASHES"] = CrashReport.createRepository(application, isParse) as Repository<TrackedEvent>
        dataSinks["PLUGIN_CRASHES"] = HandledExceptionEvent.createRepository(application, isParse) as Repository<TrackedEvent>
        // These keys must match dataSinks exactly, because the move loops dereference the other
        // map's entry with !!.
        dataQueues["APPLOADS"] = appLoadEventQueue as Repository<TrackedEvent>
        dataQueues["BREADCRUMBS"] = breadcrumbQueue as Repository<TrackedEvent>
        dataQueues["NET_ERRORS"] = netErrorQueue as Repository<TrackedEvent>
        dataQueues["NET_EVENTS"] = netEventQueue as Repository<TrackedEvent>
        dataQueues["USERFLOWS"] = userFlowQueue as Repository<TrackedEvent>
        dataQueues["CRASHES"] = crashQueue as Repository<TrackedEvent>
        dataQueues["PLUGIN_CRASHES"] = pluginCrashQueue as Repository<TrackedEvent>
    }

    @Synchronized
    fun requestSessionFlush() {
        val flush = Runnable { flushSessionData() }
        Log2.verbose(" flushSessionData dataExecutor  submit")
        dataExecutor.submit(flush)
    }

    private fun flushSessionData() {
        val sendIntervalMillis = settings[AppSettings.sendIntervalMillis]
        val lastSendMillis = settings[AppSettings.lastSendTimeMillis]
        // Sends only when the interval has fully elapsed, meaning remaining is 0. Otherwise this
        // call does nothing and schedules no retry.
        val timeTillNextSend = IsoClock.remainingMillis(
            sendIntervalMillis,
            lastSendMillis
        )
        Log2.verbose(" flushSessionData timeTillNextSend $timeTillNextSend")
        if (timeTillNextSend == 0L) {
            // The send time is stamped before the sends, so another flush within the interval is a
            // no-op even if a send throws.
            settings[AppSettings.lastSendTimeMillis] = System.currentTimeMillis()
            for (r in sessionTasks) {
                try {
                    r.scheduleImmediateSend()
                } catch (e: InterruptedException) {
                    Log2.verbose(e)
                    Thread.currentThread().interrupt()
                } catch (e: ExecutionException) {
                    Log2.verbose(e)
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    fun submitAppLoad() {
        // getAndSet(false) consumes the request, so concurrent callers submit at most one app
        // load. Without a prior requestAppLoad, nothing happens.
        if (!appLoadRequested.getAndSet(false)) {
            return
        }
        val b: AppLoadEvent.Builder = AppLoadEvent.Builder()
            .session(appInfo)
            .appSettings(settings)
        dataExecutor.execute { persistAppLoad(b) }
    }

    /**
     * Incomplete flows are dropped. When continueTracking is false, tenant() is applied before
     * building.
     */
    fun persistUserFlow(builder: UserFlowEvent.Builder, continueTracking: Boolean, complete: Boolean, rate: Float) {
        if (!complete) {
            return
        }
        if (!continueTracking) {
            builder.tenant()
        }
        val flow = builder.build()
        flow.setRate(rate)
        dataSinks["USERFLOWS"]!!.add(flow)
        Log2.debug("persisted: tenant userflow: \"" + flow.name + "\", " + flow.uuid)
    }

    /**
     * Order matters. The org change is handled before the new token is stored, pending work is
     * submitted, queued events move to the sinks, and only then is AUTHENTICATED posted and sends
     * scheduled.
     */
    fun onAuthenticated(orgId: String, authToken: AuthToken) {
        // A blank org ID clears tenant data and returns without caching the token.
        if(StringUtils.isBlank(orgId)) {
            clearTenantData()
            Log2.debug("New Access Token has no OG, discarding and hard failing tenant.")
            return
        }
        val existingOrgId = settings[AppSettings.orgId]
        // An empty stored org ID is a first authentication. Telemetry is stopped only when
        // switching between two non-empty org IDs.
        if (orgId != existingOrgId && existingOrgId.isNotEmpty()) {
            synchronized(TelemetrySDKDelegateImpl::class.java) {
                TelemetrySDKDelegateImpl.instance.stop()
            }
            AuthTokenCache.tokenCache = null
        }
        settings[AppSettings.orgId] = orgId
        AuthTokenCache.tokenCache = authToken
        dataExecutor.submit(FlagUpdateRunnable(this))
        submitAppLoad()
        submitPendingUserFlow()
        synchronized(TelemetrySDKDelegateImpl::class.java) {
            TelemetrySDKDelegateImpl.instance.start()
        }


        for (endpoint in dataQueues.keys) {
            val sink: Repository<TrackedEvent>? = dataSinks[endpoint]
            val queue: Repository<TrackedEvent>? = dataQueues[endpoint]
            // Each event is removed from its queue before it is added to the sink, so it is never
            // in both at once.
            for (event in queue!!.getAll()) {
                queue.remove(event.id)
                sink!!.add(event)
            }
        }
        AppStateBus.post(AuthStateUpdater(AppStateBus.AuthState.AUTHENTICATED))
        for (sessionTask: DataReporter<*> in sessionTasks) {
            sessionTask.scheduleSend()
        }
    }

    /**
     * Disables tracking and empties every sink. Incomplete events go back to their queues, and
     * completed ones are discarded.
     */
    fun clearTenantData() {
        synchronized(TelemetrySDKDelegateImpl::class.java) {
            TelemetrySDKDelegateImpl.instance.stop()
        }
        AuthTokenCache.tokenCache = null
        settings[AppSettings.shouldTrackAppLoad] = false
        settings[AppSettings.shouldTrackBreadcrumbs] = false
        settings[AppSettings.shouldTrackUserFlows] = false
        settings[AppSettings.netErrorsEnabled] = false
        settings[AppSettings.crashesEnabled] = false
        for (endpoint in dataSinks.keys) {
            val sink: Repository<TrackedEvent>? = dataSinks[endpoint]
            val queue: Repository<TrackedEvent>? = dataQueues[endpoint]
            for (event in sink!!.getAll()) {
                sink.remove(event.id)
                if (!event.isComplete) {
                    queue!!.add(event)
                }
            }
        }
    }

    fun requestAppLoad(tenantOnly: Boolean) {
        if (tenantOnly) {
            Log2.info("requesting tenant-only app load")
        } else {
            Log2.info("requesting non tenant-only app load")
        }
        // A second request before submitAppLoad runs is ignored, including its tenantOnly value.
        if (appLoadRequested.getAndSet(true)) {
            Log2.info("tenant manager unexpectedly found that app load was already requested")
            return
        }
        // persistAppLoad reads this later and then applies tenantOnly() to the event.
        this.tenantOnly = tenantOnly
    }

    fun submitPendingUserFlow() {
        // Runs only if a flow is pending. tenant() is applied before the flow is handed to
        // dataExecutor.
        val u = pendingUserFlow.getAndSet(null) ?: return
        u.tenant()
        dataExecutor.execute { persistUserFlowIfEnabled(u) }
    }

    fun submitUserFlow(
        builder: UserFlowEvent.Builder, continueTracking: Boolean, complete: Boolean, rate: Float) {
        dataExecutor.execute { persistUserFlow(builder, continueTracking, complete, rate) }
    }

    fun submitNetEvent(builder: NetEventRecord.Builder) {
        dataExecutor.execute { persistNetEvent(builder) }
    }

    fun submitNetError(error: BaseEvent<NetErrorRecord>) {
        dataExecutor.execute { persistNetError(error) }
    }

    /**
     * Unlike the other persist methods, this runs on the caller's thread. Breadcrumbs are dropped
     * entirely while breadcrumb tracking is off.
     */
    fun persistBreadcrumb(builder: Breadcrumb.Builder) {
        val allowNonFatals: Boolean = settings[AppSettings.shouldTrackHandledCrashes]
        if (!settings[AppSettings.shouldTrackBreadcrumbs]) {
            return
        }
        if (!allowNonFatals) {
            builder.tenant()
        }
        val b = builder.build()
        b.setRate(settings[AppSettings.breadcrumbSampleRate])
        dataSinks["BREADCRUMBS"]!!.add(b)
        Log2.debug("persisted: tenant breadcrumb: \"" + b.name + "\", id:" + b.uuid + ", timestamp" + b.timestamp)
    }

    /**
     * Returns the Future so a caller can block until the crash is persisted.
     */
    fun submitCrash(
        ex: Throwable, timestampMs: Long, threadTraces: Map<Thread, Array<StackTraceElement>>, sessionStartTimeMs: Long
    ): Future<*> {
        val task = Runnable { persistCrash(ex, timestampMs, threadTraces, sessionStartTimeMs) }
        return dataExecutor.submit(task)
    }

    fun submitPluginCrash(
        ex: Throwable, timestampMs: Long, threadTraces: Map<Thread, Array<StackTraceElement>>, sessionStartTimeMs: Long, pluginCode: Int
    ): Future<*> {
        val task = Runnable { persistPluginCrash(ex, timestampMs, threadTraces, sessionStartTimeMs, pluginCode) }
        return dataExecutor.submit(task)
    }

    private fun persistPluginCrash(
        ex: Throwable, timestampMs: Long, threadTraces: Map<Thread, Array<StackTraceElement>>, sessionStartTimeMs: Long, pluginCode: Int
    ) {
        val allowNonFatals = settings[AppSettings.shouldTrackHandledCrashes]
        val allowCrashes: Boolean = settings[AppSettings.crashesEnabled]
        val builder: HandledExceptionEvent.Builder = HandledExceptionEvent.Builder()
            .session(appInfo)
            .appSettings(settings)
            .throwable(ex)
            .timestampMillis(timestampMs)
            .threadStackTraces(threadTraces)
            .sessionStartMillis(sessionStartTimeMs)
        if (!allowCrashes) {
            return
        }
        if (!allowNonFatals) {
            builder.handled()
        }
        // The built event is marked persisted(false) and tagged with pluginCode before it is
        // stored.
        val crash: HandledExceptionEvent = builder.buildEvent() as HandledExceptionEvent
        crash.setRate(settings[AppSettings.crashSampleRate])
        crash.persisted(false)
        crash.setPluginCode(pluginCode)
        dataSinks["PLUGIN_CRASHES"]!!.add(crash)
        Log2.debug("persisted: tenant crash: \"" + crash.tenant + "\", " + crash.uuid)
    }

    private fun persistNetError(neb: BaseEvent<NetErrorRecord>) {
        val allowNonFatals: Boolean = settings[AppSettings.shouldTrackHandledCrashes]
        val allowNetErrors: Boolean = settings[AppSettings.netErrorsEnabled]
        if (!allowNetErrors) {
            return
        }
        if (!allowNonFatals) {
            neb.handled()
        }
        val b: NetErrorRecord = neb.build()
        b.setRate(settings[AppSettings.netErrorSampleRate])
        dataSinks["NET_ERRORS"]!!.add(b)
        Log2.debug("persisted: tenant net error")
    }

    private fun persistNetEvent(builder: NetEventRecord.Builder) {
        val allowNonFatals: Boolean = settings[AppSettings.shouldTrackHandledCrashes]
        // Net events are gated by netErrorsEnabled and use netErrorSampleRate, so turning off net
        // errors also stops net events.
        val allowNetErrors: Boolean = settings[AppSettings.netErrorsEnabled]
        if (!allowNetErrors) {
            return
        }
        if (!allowNonFatals) {
            builder.tenant()
        }
        val b: NetEventRecord = builder.build()
        b.setRate(settings[AppSettings.netErrorSampleRate])
        dataSinks["NET_EVENTS"]!!.add(b)
        Log2.debug("persisted: tenant net event")
    }

    private fun persistCrash(
        ex: Throwable, timestampMs: Long, threadTraces: Map<Thread, Array<StackTraceElement>>, sessionStartTimeMs: Long
    ) {
        val allowNonFatals = settings[AppSettings.shouldTrackHandledCrashes]
        val allowCrashes: Boolean = settings[AppSettings.crashesEnabled]
        val builder: CrashReport.Builder = CrashReport.Builder()
            .session(appInfo)
            .appSettings(settings)
            .throwable(ex)
            .timestampMillis(timestampMs)
            .threadStackTraces(threadTraces)
            .sessionStartMillis(sessionStartTimeMs)
        if (!allowCrashes) {
            return
        }
        if (!allowNonFatals) {
            builder.handled()
        }
        val crash: CrashReport = builder.buildEvent() as CrashReport
        crash.setRate(settings[AppSettings.crashSampleRate])
        dataSinks["CRASHES"]!!.add(crash)
        Log2.debug("persisted: tenant crash: \"" + crash.tenant + "\", " + crash.uuid)
    }

    private fun persistAppLoad(builder: AppLoadEvent.Builder) {
        val allowNonFatals: Boolean = settings[AppSettings.shouldTrackHandledCrashes]
        val allowsAppLoads: Boolean = settings[AppSettings.shouldTrackAppLoad]
        if (!allowsAppLoads) {
            return
        }
        // Either handled-crash tracking being off or a tenant-only request marks the app load
        // tenant-only.
        if (!allowNonFatals || tenantOnly) {
            builder.tenantOnly()
        }
        val b = builder.build()
        b.setRate(settings[AppSettings.appLoadSampleRate])
        dataSinks["APPLOADS"]!!.add(b)
        Log2.debug("persisted: tenant app load: " + b.timestamp + ", " + b.uuid)
    }

    /**
     * There are two gates. userFlowsEnabled returns early, and shouldTrackUserFlows is passed as
     * complete, so when it is false persistUserFlow drops the flow. shouldTrackHandledCrashes is
     * passed as continueTracking.
     */
    private fun persistUserFlowIfEnabled(builder: UserFlowEvent.Builder) {
        if (!settings[AppSettings.userFlowsEnabled]) {
            return
        }
        val allowNonFatals: Boolean = settings[AppSettings.shouldTrackHandledCrashes]
        val allowFlows: Boolean = settings[AppSettings.shouldTrackUserFlows]
        persistUserFlow(builder, allowNonFatals, allowFlows, settings[AppSettings.userFlowSampleRate])
    }
}
