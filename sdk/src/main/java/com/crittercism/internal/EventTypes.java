package com.crittercism.internal;

/**
 * Helpers for enum-like types that are stored as plain ints. A value is its ordinal plus one, so
 * 0 stays free to mean "not set" (for example Userflow.mode and UserflowEvent state).
 */
public final class EventTypes {

    /**
     * All values of a type with count constants: {1, 2, ..., count}. Indexing the result with a
     * stored ordinal gives the value back, the inverse of ordinal().
     */
    public static int[] values(final int count) {
        final int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    /**
     * The 0-based ordinal of a value, e.g. 1 gives 0. This is what the payloads and the stored
     * JSON carry.
     */
    public static int ordinal(final int value) {
        return value - 1;
    }
}
