package com.crittercism.internal;

public final class CrittercismSession$AppLoadTask implements Runnable
{
    final AppLoadEvent.AppLoadEventBuilder val$builder;
    final CrittercismSession val$session;

    public CrittercismSession$AppLoadTask(CrittercismSession session, AppLoadEvent.AppLoadEventBuilder builder) {
        this.val$session = session;
        this.val$builder = builder;
    }

    public final void run() {
        boolean optOut = this.val$session.config.get(Config.LOCAL_EVENTS_ENABLED).booleanValue();
        if (this.val$session.config.get(Config.TENANT_APP_LOAD_ENABLED).booleanValue()) {
            // The event is marked tenant when local events are off or when requestAppLoad asked
            // for tenant-only; otherwise the builder's value stays. Nothing is queued while tenant
            // app loads are disabled.
            if ((!optOut) || (this.val$session.tenantOnly)) {
                this.val$builder.tenant = true;
            }
            AppLoadEvent event = this.val$builder.build();
            event.rate = this.val$session.config.get(Config.TENANT_APP_LOAD_RATE).floatValue();
            this.val$session.appLoadQueue.add(event);
            Logger.info("persisted: tenant app load: " + event.timestampMillis + ", " + event.eventId);
        }
    }
}
