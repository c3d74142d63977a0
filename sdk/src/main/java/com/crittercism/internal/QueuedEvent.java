/*
 * Holds one deployment lookup: a deployment UUID plus a session id drawn from the shared
 * IdGenerator counter when the object is made. The nested builder turns the first such item of a
 * batch into an HttpRequest for that deployment's about path.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class QueuedEvent implements Identifiable {

    public UUID deploymentId;
    public String sessionId = IdGenerator.INSTANCE.nextId();

    public QueuedEvent(@NonNull UUID deploymentId) {
        this.deploymentId = deploymentId;
    }

    @Override
    public final String getName() {
        return sessionId;
    }

    public static final class DeploymentLookupBuilder extends RequestBuilder {

        public DeploymentLookupBuilder(DeviceInfo config) {
            super(config);
        }

        @Override
        public final HttpRequest build(EndpointConfig endpointConfig, List<? extends Identifiable> collection) throws MalformedURLException {
            // An empty batch only logs here and then reaches the null return below; with two or
            // more items, all but the first are ignored.
            if (collection.size() == 0) {
                Logger.debug("no deployment lookup events to create a request for");
                Logger.warn("no request will be generated");
            }
            else if (collection.size() >= 2) Logger.debug("expected only one deployment lookup event");

            // create headers map
            HashMap headers = new HashMap();

            // Agent and protocol versions
            headers.put("CRVersion", "24.3.0");
            headers.put("CRProtocolVersion", "1.2.0");

            Identifiable first;
            // Returns null, not an exception, for an empty batch or for a first item of another
            // Identifiable type.
            if (collection.isEmpty() || !((first = collection.get(0)) instanceof QueuedEvent)) return null;
            QueuedEvent event = (QueuedEvent) first;

            String deploymentId = event.deploymentId.toString();
            // The spec starts with a slash, so it replaces the base URL's whole path and keeps its
            // protocol, host and port.
            URL url = new URL(endpointConfig.deploymentLookupUrl, String.format("/v1/about/deployments/%s", deploymentId));

            return HttpRequest.create(url, headers);
        }
    }
}
