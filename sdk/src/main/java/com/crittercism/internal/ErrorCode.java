package com.crittercism.internal;

/**
 * An error code is associated with an issue in the agent.
 * It is described in the form
 * issue version-string-issue-number
 */
public enum ErrorCode {

    /**
     * The ordinal is part of the code, so constants must keep their order and new ones go at the
     * end.
     */
    STRICT_MODE_DEVICE_ID,

    STRICT_MODE_SESSION_ID,

    NO_TLS_CONTEXT,

    TLS_CONTEXT_INIT,

    /**
     * Logged when a userflow's end time precedes its start time.
     */
    NEGATIVE_LIFECYCLE_USERFLOW_TIME;

    /**
     * The agent version with dots replaced by dashes.
     */
    public static String versionPrefix = "24.3.0".replace(".", "-") + "-";

    /**
     * The short form used to describe the error condition.
     */
    public final String describe() {
        // For example NEGATIVE_LIFECYCLE_USERFLOW_TIME, ordinal 4, gives "issue 24-3-0-4".
        final StringBuilder name = StringBuilderFactory.newBuilder("issue ");
        name.append(versionPrefix + Integer.toString(this.ordinal()));
        return name.toString();
    }
}
