package com.crittercism.internal;

import java.util.Locale;

public final class IdGenerator {

    public static final IdGenerator INSTANCE = new IdGenerator();
    // The 002 name; the same object, so both names draw from one counter.
    public static final IdGenerator instance = INSTANCE;

    private static final int CURRENT_VERSION = 1;

    public final long launchTime = System.currentTimeMillis();
    public volatile int sequence = 1;

    private IdGenerator() {
    }

    public final String nextId() {
        int id;
        // The lock makes read-and-increment atomic; volatile alone would not.
        synchronized (this) {
            id = this.sequence++;
        }
        // Sequence 42 gives "1.<launchTime>.000000042". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d.%d.%09d", CURRENT_VERSION, this.launchTime, id);
    }
}
