package com.crittercism.internal;

import java.util.Map;

public final class CrittercismSession$CrashTask implements Runnable {
    final long val$erredThread;
    final Map val$threads;
    final long val$timestamp;
    final Throwable val$throwable;
    final CrittercismSession val$session;

    /**
     * Argument order is throwable, erred thread id, thread map, then timestamp. Both longs share a
     * type, so swapping them compiles without error.
     */
    public CrittercismSession$CrashTask(CrittercismSession paramCrittercismSession, Throwable paramThrowable, long paramLong1, Map paramMap, long paramLong2) {
        this.val$session = paramCrittercismSession;
        this.val$throwable = paramThrowable;
        this.val$erredThread = paramLong1;
        this.val$threads = paramMap;
        this.val$timestamp = paramLong2;
    }

    public final void run() {
        boolean bool1 = this.val$session.config.get(Config.LOCAL_EVENTS_ENABLED).booleanValue();
        boolean bool2 = this.val$session.config.get(Config.CRASH_ENABLED).booleanValue();
        this.val$session.config.get(Config.CRASH_CAPTURE_ENABLED).booleanValue();

        // The builder is filled before the enable check, so this work is done even when crashes
        // are disabled. Only the last builder in the chain is built.
        CrashEvent.CrashEventBuilder localCrashEventBuilder1 = CrashEvent.newBuilder();
        CrashEvent.CrashEventBuilder localCrashEventBuilder2 = localCrashEventBuilder1.withSessionInfo(this.val$session.deviceInfo);
        CrashEvent.CrashEventBuilder localCrashEventBuilder3 = localCrashEventBuilder2.withDeviceInfo(this.val$session.config);
        CrashEvent.CrashEventBuilder localCrashEventBuilder4 = localCrashEventBuilder3.withThrowable(this.val$throwable);
        CrashEvent.CrashEventBuilder localCrashEventBuilder5 = localCrashEventBuilder4.withErredThread(this.val$erredThread);
        CrashEvent.CrashEventBuilder localCrashEventBuilder6 = localCrashEventBuilder5.withThreads(this.val$threads);
        CrashEvent.CrashEventBuilder localCrashEventBuilder7 = localCrashEventBuilder6.withTimestamp(this.val$timestamp);

        // Nothing is queued while CRASH_ENABLED is off, as disableTenantEvents leaves it. Tenant
        // is forced only when local events are off.
        if (bool2) {
            if (!bool1)
                localCrashEventBuilder7.tenant = true;
            CrashEvent localCrashEvent = localCrashEventBuilder7.build();
            localCrashEvent.rate = ((Float) this.val$session.config.get(Config.CRASH_RATE)).floatValue();
            this.val$session.crashQueue.add(localCrashEvent);
            Logger.info("persisted: tenant crash: \"" + localCrashEvent.name + "\", " + localCrashEvent.eventId);
        }
    }

}
