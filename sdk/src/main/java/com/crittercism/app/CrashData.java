package com.crittercism.app;

import java.util.Date;

/**
 * The name, reason and time of a crash, as kept for the next start.
 */
public final class CrashData {
    private final String name;
    private final String reason;
    private final Date timeOccurred;

    public CrashData(String name, String reason, Date timeOccurred) {
        this.name = name;
        this.reason = reason;
        this.timeOccurred = timeOccurred;
    }

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }

    public Date getTimeOccurred() {
        return timeOccurred;
    }
}
