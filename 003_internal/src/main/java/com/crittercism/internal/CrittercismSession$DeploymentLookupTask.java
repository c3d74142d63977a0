package com.crittercism.internal;

import java.util.UUID;

/**
 * Queues one deployment lookup for the given UUID, only when lookups are enabled. The target queue
 * holds a single event.
 */
final class CrittercismSession$DeploymentLookupTask implements Runnable
{
    final UUID val$uuid;
    final CrittercismSession val$session;

    CrittercismSession$DeploymentLookupTask(CrittercismSession session, UUID uuid) {
        this.val$session = session;
        this.val$uuid = uuid;
    }

    public final void run() {
        if (this.val$session.config.get(Config.DEPLOYMENT_LOOKUP_ENABLED).booleanValue()) {
            this.val$session.deploymentLookupQueue.add(new DeploymentLookupEvent(this.val$uuid));

            Logger.debug("added event for deployment lookup request");
        }
    }
}
