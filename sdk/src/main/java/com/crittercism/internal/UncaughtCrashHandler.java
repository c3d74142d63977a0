package com.crittercism.internal;

import android.content.Context;

import com.crittercism.app.AppSettings;
import com.crittercism.app.CrashData;

import java.util.Date;
import java.util.Map;

/**
 * The default uncaught-exception handler while the SDK runs. It keeps the crash on disk for the
 * next start, marks the running userflows crashed, saves the last crash and hands the crash to the
 * tenant layer; the handler it replaced runs afterwards.
 */
public final class UncaughtCrashHandler extends CrashReportingHandler {

    public final Context context;
    public final DeviceInfo deviceInfo;
    public final AppSettings settings;
    public final Repository<CrashReport> crashStore;
    public final UserflowManager userflowManager;
    public final TenantController tenant;
    public final long sessionStartMillis;

    public UncaughtCrashHandler(Thread.UncaughtExceptionHandler previous, Context context,
                                DeviceInfo deviceInfo, AppSettings settings,
                                Repository<CrashReport> crashStore, UserflowManager userflowManager,
                                TenantController tenant, long sessionStartMillis) {
        super(previous);
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.settings = settings;
        this.crashStore = crashStore;
        this.userflowManager = userflowManager;
        this.tenant = tenant;
        this.sessionStartMillis = sessionStartMillis;
    }

    /**
     * Runs on the crashing thread; every step is done before it returns, since the process ends
     * right after.
     */
    @Override
    protected void reportCrash(Throwable throwable) {
        final long timestamp = IsoClock.INSTANCE.currentMillis();
        final Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        final CrashReport crash = new CrashReport.Builder()
                .withDeviceInfo(deviceInfo)
                .withSettings(settings)
                .withThrowable(throwable)
                .withErredThread(sessionStartMillis)
                .withThreads(threads)
                .withTimestamp(timestamp)
                .createEvent();
        crash.rate = AppSettings.crashSampleRate.get(settings.getStore());
        // The file store writes at once, so the crash is uploaded by the next start.
        crashStore.add(crash);
        Logger.debug("persisted: generic crash: \"" + crash.errorName + "\", " + crash.uuid);
        userflowManager.reportCrash(timestamp, crash.uuid);
        CrashPreferences.saveLastCrash(context, new CrashData(crash.errorName, crash.errorReason, new Date(timestamp)));
        try {
            // Waits until the tenant layer has stored its copy.
            tenant.submitCrash(throwable, timestamp, threads, sessionStartMillis).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            Logger.error(e);
        }
    }
}
