package com.crittercism.internal;

import java.util.Locale;

public final class IdGenerator {

    public static final IdGenerator INSTANCE = new IdGenerator();

    public final long launchTime = System.currentTimeMillis();
    public volatile int sequence = 1;

    public final String nextId() {
        int id;
        // The lock makes read-and-increment atomic; volatile alone would not.
        synchronized (this) {
            id = this.sequence++;
        }
        // Sequence 42 gives "1.<launchTime>.000000042". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d.%d.%09d", 1, this.launchTime, id);
    }
}
