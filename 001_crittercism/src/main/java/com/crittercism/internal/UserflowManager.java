package com.crittercism.internal;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.crittercism.app.AppSettings;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Tracks running userflows by name and reports them when they end, fail, time out or are caught in
 * a crash. Running flows live in userflows, guarded by its own monitor.
 */
public final class UserflowManager {

    public boolean appLoadDisabled;

    public final class TimeoutChecker implements Runnable {

        public TimeoutChecker() {}

        /**
         * Tenant-scoped flows go to the tenant controller. The generic queue also gets the event
         * unless the flow is tenant-scoped and both purgeOnChange and sendImmediately are set.
         * Nothing is reported when crash reporting is off.
         */
        private void reportTimedOut(Userflow userflow) {
            if ((Boolean) AppSettings.userFlowsEnabled.get(settings.getStore())) {
                final UserFlowEvent.UserFlowEventBuilder newEvent = new UserFlowEvent.UserFlowEventBuilder();
                newEvent.deviceInfo = config;
                newEvent.settings = settings;
                newEvent.userflow = userflow;
                boolean purgeOnChange = (Boolean) AppSettings.shouldTrackHandledCrashes.get(settings.getStore());
                boolean sendImmediately = (Boolean) AppSettings.shouldTrackUserFlows.get(settings.getStore());
                boolean tenantScoped = userflow.tenantScoped;
                float eventSamplerate = (Float) AppSettings.userFlowSampleRate.get(settings.getStore());

                if (tenantScoped) {
                    tenantManager.submitUserFlow(newEvent, purgeOnChange, sendImmediately, eventSamplerate);
                }
                if (!tenantScoped || !purgeOnChange || !sendImmediately) {
                    UserFlowEvent pendingEvent = newEvent.build();
                    pendingEvent.rate = eventSamplerate;
                    reporter.add(pendingEvent);
                    Logger.logWarn("persisted: timedout generic userflow: \"" + pendingEvent.flowName + "\", " + pendingEvent.uuid);
                }

            }
        }

        @Override
        public final void run() {
            // Matches are collected first and removed afterwards, since removing while iterating
            // entrySet would throw ConcurrentModificationException.
            HashMap<String, Userflow> timedout = new HashMap<>();

            synchronized (userflows) {
                for (Map.Entry e : userflows.entrySet()) {
                    String userflowName = (String)e.getKey();
                    Userflow userflow = (Userflow) e.getValue();
                    // Mode 1 flows exclude background time, so a backgrounded flow takes longer in
                    // wall-clock terms to time out.
                    if (userflow.computeActiveTime() >= userflow.timeout) {
                        timedout.put(userflowName, userflow);
                    }
                }

                for (Map.Entry e : timedout.entrySet()) {
                    String userflowName = (String)e.getKey();
                    Userflow userflow = (Userflow) e.getValue();
                    userflows.remove(userflowName);
                    // Passing 6 marks the flow timed out whatever finish measures. Reporting runs
                    // later on the executor, outside the lock.
                    userflow.finish(6, IsoClock.INSTANCE.currentMillis());
                    executor.submit(() -> {
                        reportTimedOut(userflow);
                    });
                }
            }
        }
    }

    public final class LifecycleListener extends LifecycleCallbacks {

        /**
         * Registers itself, so the manager need not keep a reference.
         */
        public LifecycleListener(Application app) {
            super(app);
            register();
        }

        @Override
        public final void onForeground() {
            final long timestamp = IsoClock.INSTANCE.currentMillis();
            synchronized (userflows) {
                for (Userflow userflow : userflows.values()) {
                    // Only running flows record transitions, and none earlier than the flow's
                    // start, which computeActiveTime would drop anyway. onBackground follows the
                    // same rule.
                    if (userflow.state == 2) {
                        if (timestamp >= userflow.startTime) {
                            userflow.events.add(new Userflow.StateEvent(2, timestamp));
                        }
                    }
                }
            }
        }

        @Override
        public final void onBackground() {
            long timestamp = IsoClock.INSTANCE.currentMillis();
            synchronized (userflows) {
                for (Userflow userflow : userflows.values()) {
                    if (userflow.state == 2) {
                        if (timestamp >= userflow.startTime) {
                            userflow.events.add(new Userflow.StateEvent(1, timestamp));
                        }
                    }
                }
            }
        }
    }

    @VisibleForTesting
    public final HashMap<String, Userflow> userflows = new HashMap<>();
    public final Repository<UserFlowEvent> reporter;
    public DeviceInfo config;
    public AppSettings settings;
    public final TenantController tenantManager;

    public final ScheduledExecutorService executor;
    public ScheduledFuture checkTask;

    /**
     * Runs on the executor. An end before the start logs an error code and reports nothing; equal
     * times give a zero-length flow.
     */
    private void reportAppLoad(String callerName, Date startDate, Date endDate) {
        final long startTime = startDate.getTime();
        final long endTime = endDate.getTime();
        if (startTime - endTime > 0) {
            Logger.logError(ErrorCode.NEGATIVE_LIFECYCLE_USERFLOW_TIME.describe());
            return;
        }

        // Background time counts toward the app load
        final Userflow appLoadUserflow = new Userflow(callerName, startTime, -1, Long.MAX_VALUE, 3, false);
        // Mode 3 and a Long.MAX_VALUE timeout mean finish always records state 3 and the full
        // wall-clock duration.
        appLoadUserflow.finish(3, endTime);

        final UserFlowEvent.UserFlowEventBuilder newEvent = new UserFlowEvent.UserFlowEventBuilder();
        newEvent.deviceInfo = this.config;
        newEvent.settings = this.settings;
        newEvent.userflow = appLoadUserflow;

        boolean allowCrashReporting = (Boolean) AppSettings.userFlowsEnabled.get(this.settings.getStore());
        AppSettings.shouldTrackHandledCrashes.get(this.settings.getStore());
        boolean sendImmediately = (Boolean) AppSettings.shouldTrackUserFlows.get(this.settings.getStore());
        float eventSamplerate = (Float) AppSettings.userFlowSampleRate.get(this.settings.getStore());

        // The settings are read before this check, so they are read even when nothing is reported.
        if (!allowCrashReporting) {
            return;
        }

        UserFlowEvent pendingEvent = newEvent.build();
        pendingEvent.rate = eventSamplerate;
        // The same builder goes to the generic queue and, through appLoadRequest, to the tenant
        // controller.
        this.reporter.add(pendingEvent);
        Logger.logDebug("persisted: generic userflow: \"" + pendingEvent.flowName + "\", " + pendingEvent.uuid);
        Logger.logWarn("requesting tenant-only app load");
        // appLoadRequest holds one pending app load. A second one replaces the first and logs a
        // warning.
        if (this.tenantManager.pendingUserFlow.getAndSet(newEvent) != null) {
            Logger.logWarn("tenant manager unexpectedly found app load userflow was already requested");
        }
        // Without sendImmediately the request stays pending in appLoadRequest.
        if (sendImmediately) {
            this.tenantManager.submitPendingUserFlow();
        }
    }

    /**
     * Creates a flow and ends it at once with the given times. It is keyed by the truncated name,
     * which endUserflow2 then looks up. Mode 3 and a Long.MAX_VALUE timeout keep it from being
     * marked timed out.
     */
    private void addAndEndUserflow(final String callerName, final long startTime, final boolean tenantScoped, final long endTime) {
        Userflow userflow = new Userflow(callerName, startTime, -1, Long.MAX_VALUE, 3, tenantScoped);
        synchronized (userflows) {
            // A running flow of the same name is put back once this one has ended.
            Userflow running = this.userflows.get(userflow.name);
            this.userflows.put(userflow.name, userflow);
            this.endUserflow2(userflow.name, endTime);
            if (running != null) {
                this.userflows.put(userflow.name, running);
            }
        }
    }

    /**
     * Same routing rule as the timeout report.
     */
    private void reportFailed(Userflow userflow) {
        // General userflow reporting
        if ((Boolean) AppSettings.userFlowsEnabled.get(settings.getStore())) {
            final UserFlowEvent.UserFlowEventBuilder newEvent = new UserFlowEvent.UserFlowEventBuilder();
            newEvent.deviceInfo = config;
            newEvent.settings = settings;
            newEvent.userflow = userflow;

            boolean purgeOnChange = (Boolean) AppSettings.shouldTrackHandledCrashes.get(settings.getStore());
            boolean sendImmediately = (Boolean) AppSettings.shouldTrackUserFlows.get(settings.getStore());
            boolean tenantScoped = userflow.tenantScoped;
            float eventSamplerate = (Float) AppSettings.userFlowSampleRate.get(settings.getStore());


            if (tenantScoped) {
                tenantManager.submitUserFlow(newEvent, purgeOnChange, sendImmediately, eventSamplerate);
            }

            if (!tenantScoped || !purgeOnChange || !sendImmediately) {
                UserFlowEvent pendingEvent = newEvent.build();
                pendingEvent.rate = eventSamplerate;
                this.reporter.add(pendingEvent);
                Logger.logDebug("persisted: failed generic userflow: \"" + pendingEvent.flowName + "\", " + pendingEvent.uuid);
            }
            
        }
    }

    /**
     * Same routing rule as the timeout report; endTime appears only in the log line.
     */
    private void reportCompleted(Userflow userflow, long endTime) {
        // General userflow reporting
        if ((Boolean) AppSettings.userFlowsEnabled.get(settings.getStore())) {
            final UserFlowEvent.UserFlowEventBuilder newEvent = new UserFlowEvent.UserFlowEventBuilder();
            newEvent.deviceInfo = config;
            newEvent.settings = settings;
            newEvent.userflow = userflow;


            boolean purgeOnChange = (Boolean) AppSettings.shouldTrackHandledCrashes.get(settings.getStore());
            boolean sendImmediately = (Boolean) AppSettings.shouldTrackUserFlows.get(settings.getStore());
            boolean tenantScoped = userflow.tenantScoped;
            float eventSamplerate = (Float) AppSettings.userFlowSampleRate.get(settings.getStore());

            if (tenantScoped) {
                tenantManager.submitUserFlow(newEvent, purgeOnChange, sendImmediately, eventSamplerate);
            }

            if (!tenantScoped || !purgeOnChange || !sendImmediately) {
                UserFlowEvent pendingEvent = newEvent.build();
                pendingEvent.rate = eventSamplerate;
                this.reporter.add(pendingEvent);
                Logger.logDebug("persisted: generic userflow: \"" + pendingEvent.flowName + "\", id:" + pendingEvent.uuid + ", timestamp: " + endTime);
            }
        }
    }

    public final void beginUserflow2(String userflowName, boolean tenantScoped) {
        final long currentTime = IsoClock.INSTANCE.currentMillis();
        Userflow existingUserflow = null;
        // User flow accounting and some reporting
        synchronized (userflows) {
            // A running flow with the same name is dropped without being reported. Removing it
            // first lets a restart succeed at the 50-flow limit.
            existingUserflow = userflows.remove(userflowName);
            if (existingUserflow != null) {
                Logger.logDebug("Aborting running userflow: \"" + userflowName + "\", " + existingUserflow.uuid);
            }

            // Maximum user flows
            if (userflows.size() < 50) {
                long defaultTimeout = (Long) AppSettings.DEFAULT_USERFLOW_TIMEOUT.get(settings.getStore());
                // The per-flow timeout comes from the preference "userflow.timeouts.<name>",
                // otherwise from the default setting.
                long timeout = settings.getStore().getLong("userflow.timeouts." + userflowName, defaultTimeout);
                // Mode 1 means background time does not count toward the timeout.
                Userflow userflow = new Userflow(userflowName, currentTime, -1, timeout, 1, tenantScoped);
                userflows.put(userflowName, userflow);
                Logger.logDebug("Started userflow: \"" + userflowName + "\", id: " + userflow.uuid + ", timestamp: " + currentTime);
            } else {
                Logger.logError("Aborting beginUserflow(\"" + userflowName + "\"); exceeded maximum number of userflows");
            }
        }
    }

    public final void endUserflow2(String userflowName, long endTime) {
        // User flow accounting and some reporting
        final Userflow userflow;
        synchronized (userflows) {
            // Removal and finish happen under the lock, so a concurrent timeout check or crash
            // cannot also finish the flow. Unknown names are logged and ignored.
            userflow = userflows.remove(userflowName);
            if (userflow == null) {
                Logger.logError("endUserflow(\"" + userflowName + "\"): no such userflow");
                return;
            }
            // May record state 6 instead of 3 if the active time exceeded the timeout.
            userflow.finish(3, endTime);
        }
        executor.submit(() -> {
            reportCompleted(userflow, endTime);
        });
    }

    public final void failUserflow2(String userflowName, String failReason) {
        final long currentTime = IsoClock.INSTANCE.currentMillis();
        final Userflow userflow;
        // User flow accounting and some reporting
        synchronized (userflows) {
            userflow = userflows.remove(userflowName);
            if (userflow == null) {
                Logger.logError("failUserflow(\"" + userflowName + "\"): no such userflow");
                return;
            }
            // finish runs first and may record state 6 instead of 5; the failure reason is stored
            // either way.
            userflow.finish(5, currentTime);
            userflow.setFailureReason(failReason);
        }
        executor.submit(() -> {
            reportFailed(userflow);
        });
    }

    public final void reportCrash(long timestamp, UUID crashId) {
        synchronized (userflows) {
            // Snapshot and then clear, so every running flow is reported once, as crashed or, if
            // past its timeout, as timed out.
            LinkedList<Userflow> crashedFlows = new LinkedList<>(userflows.values());
            userflows.clear();

            // The settings are read once and applied to every flow.
            boolean allowCrashReporting = (Boolean) AppSettings.userFlowsEnabled.get(settings.getStore());
            boolean purgeOnChange = (Boolean) AppSettings.shouldTrackHandledCrashes.get(settings.getStore());
            boolean sendImmediately = (Boolean) AppSettings.shouldTrackUserFlows.get(settings.getStore());
            float eventSamplerate = (Float) AppSettings.userFlowSampleRate.get(settings.getStore());

            for (Userflow userflow : crashedFlows) {
                userflow.finish(7, timestamp);
                if (allowCrashReporting) {
                    final UserFlowEvent.UserFlowEventBuilder newEvent = new UserFlowEvent.UserFlowEventBuilder();
                    newEvent.deviceInfo = config;
                    newEvent.settings = settings;
                    newEvent.userflow = userflow;
                    newEvent.crashId = crashId;

                    boolean tenantScoped = userflow.tenantScoped;
                    // Reporting here runs on the calling thread while holding the lock.
                    // Tenant-scoped flows are persisted rather than submitted, and the
                    // generic-queue rule matches the other reports.
                    if (tenantScoped) {
                        tenantManager.persistUserFlow(newEvent, purgeOnChange, sendImmediately, eventSamplerate);
                    }
                    if (!tenantScoped || !purgeOnChange || !sendImmediately) {
                        UserFlowEvent pendingEvent = newEvent.build();
                        pendingEvent.rate = eventSamplerate;
                        reporter.add(pendingEvent);
                        Logger.logWarn("persisted: crashed generic userflow: \"" + pendingEvent.flowName + "\", " + pendingEvent.uuid);
                    }
                }
            }
        }
    }

    public final void scheduleTimeouts() {
        final TimeUnit interval = TimeUnit.SECONDS;
        final long n = 10L;

        if (this.checkTask != null) {
            // The running checker is cancelled without interrupting it.
            this.checkTask.cancel(false);
        }
        // A cancelled future counts as done, so every call schedules a fresh checker, first after
        // 10 s and then every 10 s.
        if (this.checkTask == null || this.checkTask.isDone()) {
            this.checkTask = executor.scheduleAtFixedRate(new TimeoutChecker(), n, n, interval);
        }
    }

    /**
     * The times are checked on the caller's thread; the flow is created and ended on the executor.
     * Equal start and end times are accepted.
     */
    public final void recordUserflow(@NonNull final String userflowName, @NonNull Date startDate, @NonNull Date endDate) {
        final long startTime = startDate.getTime();
        final long endTime = endDate.getTime();

        if (startTime - endTime > 0) {
            Logger.logError(ErrorCode.NEGATIVE_LIFECYCLE_USERFLOW_TIME.describe());
            return;
        }

        final boolean tenantScoped = false;
        // Record the userflow on the executor thread
        executor.submit(() -> {
            addAndEndUserflow(userflowName, startTime, tenantScoped, endTime);
        });

    }

    public final void recordAppLoad(@NonNull String callerName, @NonNull Date startDate, @NonNull Date endDate) {
        // Report the app load on the executor thread
        executor.submit(() -> {
            // Unlike recordUserflow, the time check also happens on the executor.
            reportAppLoad(callerName, startDate, endDate);
        });
    }

    public UserflowManager(Application app, ScheduledExecutorService crExecutor, Repository<UserFlowEvent> reporter, DeviceInfo config, AppSettings settings, TenantController tenantManager) {
        // Only the exact string "true" sets this flag.
        this.appLoadDisabled = "true".equals(System.getProperty("com.apteligent.appLoadUserflowIsDisabled", "false"));

        this.executor = crExecutor;
        this.reporter = reporter;
        this.config = config;
        this.settings = settings;
        this.tenantManager = tenantManager;

        // Timeout checking and lifecycle tracking start as soon as the manager is constructed.
        scheduleTimeouts();  // schedule userflow timeout
        new LifecycleListener(app);  // schedule userflow in foreground/background support
    }
}
