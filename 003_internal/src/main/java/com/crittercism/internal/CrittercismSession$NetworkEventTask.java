package com.crittercism.internal;

public final class CrittercismSession$NetworkEventTask implements Runnable {
    final NetworkEvent.NetworkEventBuilder val$builder;
    final CrittercismSession val$session;

    public CrittercismSession$NetworkEventTask(CrittercismSession paramCrittercismSession, NetworkEvent.NetworkEventBuilder paramNetworkEventBuilder) {
        this.val$session = paramCrittercismSession;
        this.val$builder = paramNetworkEventBuilder;
    }

    public final void run() {
        boolean bool = this.val$session.config.get(Config.LOCAL_EVENTS_ENABLED).booleanValue();
        // Nothing is queued once NETWORK_ENABLED is off, as disableTenantEvents leaves it. Tenant
        // is forced only when local events are off; otherwise the builder's value stays.
        if (this.val$session.config.get(Config.NETWORK_ENABLED).booleanValue()) {
            if (!bool)
                this.val$builder.tenant = true;
            NetworkEvent localNetworkEvent = this.val$builder.build();
            localNetworkEvent.rate = ((Float) this.val$session.config.get(Config.NETWORK_RATE)).floatValue();
            this.val$session.netEventQueue.add(localNetworkEvent);
            Logger.info("persisted: tenant net event");
        }
    }
}
