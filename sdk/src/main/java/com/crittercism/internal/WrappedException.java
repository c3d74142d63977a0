package com.crittercism.internal;

/**
 * Unchecked wrapper that keeps the original throwable as its cause.
 * Message is the cause's toString(), or null when the cause is null.
 */
public final class WrappedException extends RuntimeException {
    private static final long serialVersionUID = 4511293437269420307L;

    public WrappedException(Throwable cause) {
        super(cause);
    }
}
