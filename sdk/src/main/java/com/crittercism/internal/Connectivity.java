package com.crittercism.internal;

public final class Connectivity {

    /**
     * Connection change codes, as Breadcrumb.createConnectionChange takes them.
     */
    public static final class ConnectionState {
        // 4 means the connection was lost; any other code counts as gained.
        public static final int DISCONNECTED = 4;
    }
}
