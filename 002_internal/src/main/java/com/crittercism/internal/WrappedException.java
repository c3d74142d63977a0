package com.crittercism.internal;

/**
 * Unchecked wrapper that keeps the original throwable as its cause.
 */
public final class WrappedException extends RuntimeException {
    public WrappedException(Throwable throwable) {
        super(throwable);
    }
}
