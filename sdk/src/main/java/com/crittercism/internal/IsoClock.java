/*
 * Time helpers: remaining time of a timeout, and UTC ISO-8601 text with milliseconds from a
 * per-thread cached formatter.
 */
package com.crittercism.internal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class IsoClock {

    public static final IsoClock INSTANCE = new IsoClock();

    public IsoClock() {
    }

    public Guard guard = new Guard();
    public final class Guard {}

    public static final ThreadLocal<SimpleDateFormat> formatter = new ThreadLocal<>();

    /**
     * Example: a 5000 ms timeout started 1200 ms ago gives 3800; started 7000 ms ago gives 0; a
     * start time at or after now (same millisecond, or the clock moved back) gives the full 5000.
     */
    public static synchronized long remainingMillis(final long timeoutMillis, final long startTime) {
        final long now = System.currentTimeMillis();
        final long elapsedTime = now - startTime;

        if (elapsedTime <= 0) {
            // No measurable time has passed, so the whole timeout remains.
            return timeoutMillis;
        }

        final long remaining = timeoutMillis - elapsedTime;

        if (remaining < 0) {
            return 0;
        }

        return remaining;
    }

    public final String formatNow() {
        return formatIso(new Date());
    }

    public static String formatIso(final Date date) {
        // SimpleDateFormat is not thread-safe, so each thread builds and keeps its own on first
        // use.
        SimpleDateFormat dateFormat = formatter.get();
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            dateFormat.setLenient(false);
            formatter.set(dateFormat);
        }
        return dateFormat.format(date);
    }

    public final long currentMillis() {
        return System.currentTimeMillis();
    }
}
