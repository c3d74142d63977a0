package com.crittercism.internal;

public final class CrittercismSession$NetworkErrorTask implements Runnable {
    final NetworkErrorEvent.NetworkErrorEventBuilder val$builder;
    final CrittercismSession val$session;

    public CrittercismSession$NetworkErrorTask(CrittercismSession paramCrittercismSession, NetworkErrorEvent.NetworkErrorEventBuilder paramNetworkErrorEventBuilder) {
        this.val$session = paramCrittercismSession;
        this.val$builder = paramNetworkErrorEventBuilder;
    }

    public final void run() {
        boolean bool = this.val$session.config.get(Config.LOCAL_EVENTS_ENABLED).booleanValue();
        // Net errors share NETWORK_ENABLED and NETWORK_RATE with net events, so disabling one
        // disables both. Tenant is forced only when local events are off.
        if (this.val$session.config.get(Config.NETWORK_ENABLED).booleanValue()) {
            if (!bool)
                this.val$builder.tenant = true;
            NetworkErrorEvent localNetworkErrorEvent = this.val$builder.build();
            localNetworkErrorEvent.rate = ((Float) this.val$session.config.get(Config.NETWORK_RATE)).floatValue();
            this.val$session.netErrorQueue.add(localNetworkErrorEvent);
            Logger.info("persisted: tenant net error");
        }
    }
}
