package com.crittercism.internal;

import java.util.Locale;

public final class IdGenerator {

    public static final IdGenerator INSTANCE = new IdGenerator();
    // A second name for the same object, so both names draw from one counter.
    public static final IdGenerator instance = INSTANCE;

    private static final int CURRENT_VERSION = 1;

    private volatile int sequence;
    private final long startTimeMillis;

    private IdGenerator() {
        sequence = 1;
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Synchronized so concurrent callers never receive the same number.
     */
    private synchronized int nextSequence() {
        // The lock makes read-and-increment atomic; volatile alone would not.
        return sequence++;
    }

    /**
     * For example, start 1500000000000 and sequence 42 give "1.1500000000000.000000042".
     * Locale.US keeps the digits ASCII.
     */
    public final String nextId() {
        return String.format(
                Locale.US,
                "%d.%d.%09d",
                CURRENT_VERSION,
                startTimeMillis,
                nextSequence()
        );
    }
}
