// Stand-in for the telemetry SDK's Analytic: one named value with its type and time.
package com.vmware.ws1.telemetrysdk.data.analytics;

import kotlinx.serialization.json.JsonElement;

public class Analytic {
    public final String name;
    public final JsonElement value;
    public final AnalyticType type;
    /** Fourth constructor argument; the SDK always passes null and never reads it. */
    public final Object extra;
    /** Seconds since the epoch. */
    public final long timestamp;
    /** Sixth constructor argument; taken as how long the value stays valid, in seconds. */
    public final int lifetimeSeconds;

    public Analytic(String name, JsonElement value, AnalyticType type, Object extra,
                    long timestamp, int lifetimeSeconds) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.extra = extra;
        this.timestamp = timestamp;
        this.lifetimeSeconds = lifetimeSeconds;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
