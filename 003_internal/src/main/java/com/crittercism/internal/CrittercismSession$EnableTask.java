package com.crittercism.internal;

public final class CrittercismSession$EnableTask
        implements Runnable {
    private final CrittercismSession session;
    final CrittercismSession val$session;

    public CrittercismSession$EnableTask(CrittercismSession paramCrittercismSession) {
        this.val$session = paramCrittercismSession;
        this.session = this.val$session;
    }

    /**
     * Reverses disableTenantEvents for the same five flags and zeroes the soft failure count in
     * memory and in config, so the next soft failure starts a new cycle at 0.
     * tokenRequestInProgress is left as it is.
     */
    public final void run() {
        this.session.config.set(Config.TENANT_APP_LOAD_ENABLED, Boolean.valueOf(true));
        this.session.config.set(Config.BREADCRUMB_ENABLED, Boolean.valueOf(true));
        this.session.config.set(Config.USERFLOW_PERSIST_ENABLED, Boolean.valueOf(true));
        this.session.config.set(Config.NETWORK_ENABLED, Boolean.valueOf(true));
        this.session.config.set(Config.CRASH_ENABLED, Boolean.valueOf(true));

        this.session.config.set(Config.SOFT_FAILURE_COUNT, Long.valueOf(0L));

        this.session.softFailureCount.set(0L);
        this.session.config.set(Config.SOFT_FAILURE_COUNT, Long.valueOf(0L));
    }
}
