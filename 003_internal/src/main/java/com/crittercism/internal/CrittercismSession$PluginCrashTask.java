package com.crittercism.internal;

import java.util.Map;

public final class CrittercismSession$PluginCrashTask implements Runnable {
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
    public CrittercismSession$PluginCrashTask(final CrittercismSession paramCrittercismSession,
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
        final boolean bool1 = this.val$session.config.get(Config.LOCAL_EVENTS_ENABLED).booleanValue();
        final boolean bool2 = this.val$session.config.get(Config.CRASH_ENABLED).booleanValue();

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
            localExceptionEvent.rate = this.val$session.config.get(Config.CRASH_RATE).floatValue();
            // Plugin crashes are always recorded as unhandled.
            localExceptionEvent.handled = false;

            // The development platform is copied exactly as the caller passed it, without any
            // check.
            localExceptionEvent.developmentPlatform = this.val$developmentPlatform;

            this.val$session.pluginCrashQueue.add(localExceptionEvent);
            Logger.info("persisted: tenant crash: \"" + localExceptionEvent.name + "\", " + localExceptionEvent.eventId);
        }
    }

}
