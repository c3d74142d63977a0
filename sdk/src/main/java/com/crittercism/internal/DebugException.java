package com.crittercism.internal;

/**
 * Describes a condition worth noting in the debug log, such as an index past the end of a list.
 * The callers build it beside the log line and do not throw it.
 */
public final class DebugException extends RuntimeException {

    public DebugException(final String message) {
        super(message);
    }
}
