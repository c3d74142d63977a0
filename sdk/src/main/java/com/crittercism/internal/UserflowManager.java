/*
 * Keeps the running user flows in a name-keyed map guarded by the map's own monitor, and ends each
 * one as completed, failed, timed out or crashed. A periodic checker and the app's foreground and
 * background callbacks both work on that map, the first to expire flows and the second to add the
 * StateEvents used for active time. Reporting a finished flow mostly runs on the shared executor,
 * outside the lock, and sends each event to the generic userflowStore, to the tenant controller,
 * or to both, depending on tenant scope and two settings. The constructor sets every field before
 * starting the checker and the listener.
 */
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

public final class UserflowManager {

    public boolean appLoadDisabled;

    /**
     * Runs on the executor at the period set by scheduleTimeouts and ends each flow whose active
     * time has reached its timeout.
     */
    public final class TimeoutChecker implements Runnable {

        public TimeoutChecker() {}

        /**
         * Tenant-scoped flows go to the tenant controller. The generic queue also gets the event
         * unless the flow is tenant-scoped and both localEventsEnabled and tenantUserflowsEnabled
         * are set. Nothing is reported when user flows are off.
         */
        private void reportTimedOut(Userflow userflow) {
            if (AppSettings.userFlowsEnabled.get(settings.getStore())) {
                final UserFlowEvent.UserFlowEventBuilder eventBuilder = new UserFlowEvent.UserFlowEventBuilder();
                eventBuilder.deviceInfo = deviceInfo;
                eventBuilder.settings = settings;
                eventBuilder.userflow = userflow;
                boolean localEventsEnabled = AppSettings.shouldTrackHandledCrashes.get(settings.getStore());
                boolean tenantUserflowsEnabled = AppSettings.shouldTrackUserFlows.get(settings.getStore());
                boolean tenantScoped = userflow.tenantScoped;
                float sampleRate = AppSettings.userFlowSampleRate.get(settings.getStore());

                if (tenantScoped) {
                    tenantManager.submitUserFlow(eventBuilder, localEventsEnabled, tenantUserflowsEnabled, sampleRate);
                }
                if (!tenantScoped || !localEventsEnabled || !tenantUserflowsEnabled) {
                    UserFlowEvent pendingEvent = eventBuilder.build();
                    // rate is set on the built event, so it reaches only the generic copy; the
                    // tenant controller gets sampleRate as an argument.
                    pendingEvent.rate = sampleRate;
                    userflowStore.add(pendingEvent);
                    Logger.warn("persisted: timedout generic userflow: \"" + pendingEvent.flowName + "\", " + pendingEvent.uuid);
                }

            }
        }

        @Override
        public final void run() {
            // Timed-out flows are gathered first and removed in a second loop, since removing from
            // userflows while iterating its entry set would throw ConcurrentModificationException.
            HashMap<String, Userflow> timedout = new HashMap<>();

            synchronized (userflows) {
                for (Map.Entry e : userflows.entrySet()) {
                    String userflowName = (String)e.getKey();
                    Userflow userflow = (Userflow) e.getValue();
                    // This uses >= while finish uses >, but passing 6 to finish gives state 6
                    // either way. A running flow is measured up to now.
                    if (userflow.computeActiveTime() >= userflow.timeout) {
                        timedout.put(userflowName, userflow);
                    }
                }

                for (Map.Entry e : timedout.entrySet()) {
                    String userflowName = (String)e.getKey();
                    Userflow userflow = (Userflow) e.getValue();
                    userflows.remove(userflowName);
                    userflow.finish(6, IsoClock.INSTANCE.currentMillis());
                    // The report is queued behind this run rather than made under the lock; the
                    // flow is already out of the map, so no other path finds it.
                    executor.submit(() -> {
                        reportTimedOut(userflow);
                    });
                }
            }
        }
    }

    public final class LifecycleListener extends LifecycleCallbacks {

        /**
         * register is called here, so creating the listener is enough; the manager keeps no
         * reference to it.
         */
        public LifecycleListener(Application app) {
            super(app);
            register();
        }

        @Override
        public final void onForeground() {
            final long timestamp = IsoClock.INSTANCE.currentMillis();
            // computeActiveTime, called under this same lock by the checker and by finish, sorts
            // and prunes these lists. Only running flows get an event, and only when the time is
            // not before their start.
            synchronized (userflows) {
                for (Userflow userflow : userflows.values()) {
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
            // Same rules as onForeground, with state 1 for background.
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
    public final Repository<UserFlowEvent> userflowStore;
    public DeviceInfo deviceInfo;
    public AppSettings settings;
    public final TenantController tenantManager;

    public final ScheduledExecutorService executor;
    /**
     * Handle of the periodic TimeoutChecker; scheduleTimeouts replaces it.
     */
    public ScheduledFuture checkTask;

    private void reportAppLoad(String userflowName, Date startDate, Date endDate) {
        final long startTime = startDate.getTime();
        final long endTime = endDate.getTime();
        // A start after the end is rejected; equal times give a zero-length app load.
        if (startTime - endTime > 0) {
            Logger.error(ErrorCode.NEGATIVE_LIFECYCLE_USERFLOW_TIME.describe());
            return;
        }

        // Background time counts toward the app load
        final Userflow appLoadUserflow = new Userflow(userflowName, startTime, -1, Long.MAX_VALUE, 3, false);
        // With mode 3 and a Long.MAX_VALUE timeout, finish always records state 3 and the active
        // time is endTime minus startTime.
        appLoadUserflow.finish(3, endTime);

        final UserFlowEvent.UserFlowEventBuilder eventBuilder = new UserFlowEvent.UserFlowEventBuilder();
        eventBuilder.deviceInfo = this.deviceInfo;
        eventBuilder.settings = this.settings;
        eventBuilder.userflow = appLoadUserflow;

        boolean userflowsEnabled = AppSettings.userFlowsEnabled.get(this.settings.getStore());
        boolean tenantUserflowsEnabled = AppSettings.shouldTrackUserFlows.get(this.settings.getStore());
        float sampleRate = AppSettings.userFlowSampleRate.get(this.settings.getStore());

        // The check comes after the flow and builder are made, so when user flows are off those
        // are simply dropped.
        if (!userflowsEnabled) {
            return;
        }

        // Unlike the other reports, an app load always goes to the generic store, whatever the
        // tenant settings.
        UserFlowEvent pendingEvent = eventBuilder.build();
        pendingEvent.rate = sampleRate;
        // The same builder goes to the generic queue and, through pendingUserFlow, to the tenant
        // controller.
        this.userflowStore.add(pendingEvent);
        Logger.debug("persisted: generic userflow: \"" + pendingEvent.flowName + "\", " + pendingEvent.uuid);
        Logger.warn("requesting tenant-only app load");
        // pendingUserFlow holds one pending app load. A second one replaces the first and logs a
        // warning.
        if (this.tenantManager.pendingUserFlow.getAndSet(eventBuilder) != null) {
            Logger.warn("tenant manager unexpectedly found app load userflow was already requested");
        }
        // Without tenantUserflowsEnabled the request stays pending in pendingUserFlow.
        if (tenantUserflowsEnabled) {
            this.tenantManager.submitPendingUserFlow();
        }
    }

    /**
     * Creates a flow and ends it at once with the given times. It is keyed by the truncated name,
     * which endUserflow then looks up. Mode 3 and a Long.MAX_VALUE timeout keep it from being
     * marked timed out.
     */
    private void addAndEndUserflow(final String userflowName, final long startTime, final boolean tenantScoped, final long endTime) {
        Userflow userflow = new Userflow(userflowName, startTime, -1, Long.MAX_VALUE, 3, tenantScoped);
        synchronized (userflows) {
            // A running flow of the same name is put back once this one has ended.
            Userflow running = this.userflows.get(userflow.name);
            this.userflows.put(userflow.name, userflow);
            // endUserflow takes the userflows monitor again; Java monitors are reentrant, so this
            // does not block. It removes the entry and queues the report.
            this.endUserflow(userflow.name, endTime);
            // With no running flow, the name ends up absent, since endUserflow removed it.
            if (running != null) {
                this.userflows.put(userflow.name, running);
            }
        }
    }

    /**
     * A non-tenant flow goes only to userflowStore. A tenant-scoped flow goes to the tenant
     * controller, and also to the store unless localEventsEnabled and tenantUserflowsEnabled are
     * both true; for example, tenant-scoped with tenantUserflowsEnabled false reaches both.
     * reportCompleted and reportTimedOut route the same way.
     */
    private void reportFailed(Userflow userflow) {
        // General userflow reporting
        if (AppSettings.userFlowsEnabled.get(settings.getStore())) {
            final UserFlowEvent.UserFlowEventBuilder eventBuilder = new UserFlowEvent.UserFlowEventBuilder();
            eventBuilder.deviceInfo = deviceInfo;
            eventBuilder.settings = settings;
            eventBuilder.userflow = userflow;

            boolean localEventsEnabled = AppSettings.shouldTrackHandledCrashes.get(settings.getStore());
            boolean tenantUserflowsEnabled = AppSettings.shouldTrackUserFlows.get(settings.getStore());
            boolean tenantScoped = userflow.tenantScoped;
            float sampleRate = AppSettings.userFlowSampleRate.get(settings.getStore());


            if (tenantScoped) {
                tenantManager.submitUserFlow(eventBuilder, localEventsEnabled, tenantUserflowsEnabled, sampleRate);
            }

            if (!tenantScoped || !localEventsEnabled || !tenantUserflowsEnabled) {
                UserFlowEvent pendingEvent = eventBuilder.build();
                pendingEvent.rate = sampleRate;
                this.userflowStore.add(pendingEvent);
                Logger.debug("persisted: failed generic userflow: \"" + pendingEvent.flowName + "\", " + pendingEvent.uuid);
            }
            
        }
    }

    /**
     * Same routing as reportFailed; endTime is used only in the log line.
     */
    private void reportCompleted(Userflow userflow, long endTime) {
        // General userflow reporting
        if (AppSettings.userFlowsEnabled.get(settings.getStore())) {
            final UserFlowEvent.UserFlowEventBuilder eventBuilder = new UserFlowEvent.UserFlowEventBuilder();
            eventBuilder.deviceInfo = deviceInfo;
            eventBuilder.settings = settings;
            eventBuilder.userflow = userflow;


            boolean localEventsEnabled = AppSettings.shouldTrackHandledCrashes.get(settings.getStore());
            boolean tenantUserflowsEnabled = AppSettings.shouldTrackUserFlows.get(settings.getStore());
            boolean tenantScoped = userflow.tenantScoped;
            float sampleRate = AppSettings.userFlowSampleRate.get(settings.getStore());

            if (tenantScoped) {
                tenantManager.submitUserFlow(eventBuilder, localEventsEnabled, tenantUserflowsEnabled, sampleRate);
            }

            if (!tenantScoped || !localEventsEnabled || !tenantUserflowsEnabled) {
                UserFlowEvent pendingEvent = eventBuilder.build();
                pendingEvent.rate = sampleRate;
                this.userflowStore.add(pendingEvent);
                Logger.debug("persisted: generic userflow: \"" + pendingEvent.flowName + "\", id:" + pendingEvent.uuid + ", timestamp: " + endTime);
            }
        }
    }

    /**
     * An earlier flow of the same name is dropped without a report, and the cap is checked after
     * that removal. With 50 flows, restarting one of them brings the size to 49, so a new flow is
     * still made.
     */
    public final void beginUserflow(String userflowName, boolean tenantScoped) {
        final long currentTime = IsoClock.INSTANCE.currentMillis();
        Userflow existingUserflow = null;
        // User flow accounting and some reporting
        synchronized (userflows) {
            existingUserflow = userflows.remove(userflowName);
            if (existingUserflow != null) {
                Logger.debug("Aborting running userflow: \"" + userflowName + "\", " + existingUserflow.uuid);
            }

            // Maximum user flows
            if (userflows.size() < 50) {
                long defaultTimeout = AppSettings.DEFAULT_USERFLOW_TIMEOUT.get(settings.getStore());
                // A per-name setting under userflow.timeouts plus the name overrides the default
                // timeout.
                long timeout = settings.getStore().getLong("userflow.timeouts." + userflowName, defaultTimeout);
                // Mode 1 counts only foreground time, using the StateEvents the listener adds.
                Userflow userflow = new Userflow(userflowName, currentTime, -1, timeout, 1, tenantScoped);
                userflows.put(userflowName, userflow);
                Logger.debug("Started userflow: \"" + userflowName + "\", id: " + userflow.uuid + ", timestamp: " + currentTime);
            } else {
                Logger.error("Aborting beginUserflow(\"" + userflowName + "\"); exceeded maximum number of userflows");
            }
        }
    }

    public final void endUserflow(String userflowName, long endTime) {
        // User flow accounting and some reporting
        final Userflow userflow;
        synchronized (userflows) {
            // Removing under the lock means only one ending path claims a flow; a second caller
            // finds no entry and logs an error.
            userflow = userflows.remove(userflowName);
            if (userflow == null) {
                Logger.error("endUserflow(\"" + userflowName + "\"): no such userflow");
                return;
            }
            // Asks for state 3, which finish turns into 6 if the active time up to endTime exceeds
            // the timeout.
            userflow.finish(3, endTime);
        }
        // The report is queued after the lock is released.
        executor.submit(() -> {
            reportCompleted(userflow, endTime);
        });
    }

    public final void failUserflow(String userflowName, String failReason) {
        final long currentTime = IsoClock.INSTANCE.currentMillis();
        final Userflow userflow;
        // User flow accounting and some reporting
        synchronized (userflows) {
            userflow = userflows.remove(userflowName);
            if (userflow == null) {
                Logger.error("failUserflow(\"" + userflowName + "\"): no such userflow");
                return;
            }
            // Ends at the current time; the reason is set after finish, and a blank reason leaves
            // the default empty string.
            userflow.finish(5, currentTime);
            userflow.setFailureReason(failReason);
        }
        executor.submit(() -> {
            reportFailed(userflow);
        });
    }

    /**
     * Unlike the other paths, this reports on the calling thread while holding the lock, so every
     * flow is stored before it returns. All running flows end: the map is copied, then cleared.
     */
    public final void reportCrash(long timestamp, UUID crashId) {
        synchronized (userflows) {
            LinkedList<Userflow> crashedFlows = new LinkedList<>(userflows.values());
            userflows.clear();

            boolean userflowsEnabled = AppSettings.userFlowsEnabled.get(settings.getStore());
            boolean localEventsEnabled = AppSettings.shouldTrackHandledCrashes.get(settings.getStore());
            boolean tenantUserflowsEnabled = AppSettings.shouldTrackUserFlows.get(settings.getStore());
            float sampleRate = AppSettings.userFlowSampleRate.get(settings.getStore());

            for (Userflow userflow : crashedFlows) {
                // Flows are finished even when user flows are off; only the reporting below is
                // skipped. finish gives 6 instead of 7 for a flow past its timeout.
                userflow.finish(7, timestamp);
                if (userflowsEnabled) {
                    final UserFlowEvent.UserFlowEventBuilder eventBuilder = new UserFlowEvent.UserFlowEventBuilder();
                    eventBuilder.deviceInfo = deviceInfo;
                    eventBuilder.settings = settings;
                    eventBuilder.userflow = userflow;
                    eventBuilder.crashId = crashId;

                    boolean tenantScoped = userflow.tenantScoped;
                    if (tenantScoped) {
                        // Tenant flows go through persistUserFlow here rather than submitUserFlow,
                        // and the builder carries crashId; the store routing matches reportFailed.
                        tenantManager.persistUserFlow(eventBuilder, localEventsEnabled, tenantUserflowsEnabled, sampleRate);
                    }
                    if (!tenantScoped || !localEventsEnabled || !tenantUserflowsEnabled) {
                        UserFlowEvent pendingEvent = eventBuilder.build();
                        pendingEvent.rate = sampleRate;
                        userflowStore.add(pendingEvent);
                        Logger.warn("persisted: crashed generic userflow: \"" + pendingEvent.flowName + "\", " + pendingEvent.uuid);
                    }
                }
            }
        }
    }

    public final void scheduleTimeouts() {
        final TimeUnit unit = TimeUnit.SECONDS;
        final long period = 10L;

        // cancel(false) lets a running check finish; after cancel, isDone is true, so the next
        // test passes and each call swaps in a fresh task. The first check runs 10 seconds after
        // scheduling, then every 10 seconds.
        if (this.checkTask != null) {
            this.checkTask.cancel(false);
        }
        if (this.checkTask == null || this.checkTask.isDone()) {
            this.checkTask = executor.scheduleAtFixedRate(new TimeoutChecker(), period, period, unit);
        }
    }

    public final void recordUserflow(@NonNull final String userflowName, @NonNull Date startDate, @NonNull Date endDate) {
        final long startTime = startDate.getTime();
        final long endTime = endDate.getTime();

        // Validation happens on the caller's thread, and only valid spans are queued.
        if (startTime - endTime > 0) {
            Logger.error(ErrorCode.NEGATIVE_LIFECYCLE_USERFLOW_TIME.describe());
            return;
        }

        // Recorded flows are never tenant-scoped.
        final boolean tenantScoped = false;
        // Record the userflow on the executor thread
        executor.submit(() -> {
            addAndEndUserflow(userflowName, startTime, tenantScoped, endTime);
        });

    }

    public final void recordAppLoad(@NonNull String userflowName, @NonNull Date startDate, @NonNull Date endDate) {
        // Report the app load on the executor thread
        executor.submit(() -> {
            reportAppLoad(userflowName, startDate, endDate);
        });
    }

    public UserflowManager(Application app, ScheduledExecutorService executor, Repository<UserFlowEvent> userflowStore, DeviceInfo deviceInfo, AppSettings settings, TenantController tenantManager) {
        // True only when the system property is the exact string "true"; any other value or an
        // unset property leaves it false.
        this.appLoadDisabled = "true".equals(System.getProperty("com.apteligent.appLoadUserflowIsDisabled", "false"));

        this.executor = executor;
        this.userflowStore = userflowStore;
        this.deviceInfo = deviceInfo;
        this.settings = settings;
        this.tenantManager = tenantManager;

        // Called after every field is set, since the checker and the listener read userflows,
        // executor and settings.
        scheduleTimeouts();  // schedule userflow timeout
        new LifecycleListener(app);  // schedule userflow in foreground/background support
    }
}
