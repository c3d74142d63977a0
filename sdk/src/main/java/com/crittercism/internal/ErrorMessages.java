/*
 * Holds two fixed log messages, one for a missing access token and one for a missing event proxy
 * host, each prefixed with the Kotlin simple name of TelemetrySDKDelegateImpl and built once by
 * the static initializer when the class first loads.
 */
package com.crittercism.internal;

import kotlin.jvm.internal.Reflection;

import org.jetbrains.annotations.NotNull;

/**
 * Utility singleton holding error messages.
 */
public final class ErrorMessages {
    @NotNull
    public static final ErrorMessages INSTANCE = new ErrorMessages();

    @NotNull
    public static final String ACCESS_TOKEN_NOT_SET;

    @NotNull
    public static final String EVENT_PROXY_HOST_NOT_SET;

    static {
        String tag = Reflection.getOrCreateKotlinClass(TelemetrySDKDelegateImpl.class).getSimpleName();
        ACCESS_TOKEN_NOT_SET = StringConcat.concat(tag, ": Access Token not set, returning empty access token.");
        EVENT_PROXY_HOST_NOT_SET = StringConcat.concat(tag, ": Event Proxy Endpoint Host not set, returning empty host.");
    }
}
