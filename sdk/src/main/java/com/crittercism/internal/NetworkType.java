/*
 * Lists network kinds; byCode maps code 0 to MOBILE and 1 to WIFI and leaves other codes unmapped.
 */
package com.crittercism.internal;

import android.util.SparseArray;

public enum NetworkType {
    MOBILE,
    WIFI,
    UNKNOWN,
    NOT_CONNECTED;


    public static SparseArray<NetworkType> byCode = new SparseArray<NetworkType>();

    static {
        byCode.put(0, MOBILE);
        byCode.put(1, WIFI);
    }

}
