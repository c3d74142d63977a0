package com.crittercism.uemprovider;

import org.jetbrains.annotations.Nullable;

/**
 * Provides the device and user information for UEM.
 */
public interface UemInfo {

    /**
     * Each getter may return null when the value is not known.
     */
    @Nullable
    String getUemSerialNumber();
    @Nullable
    String getUemUsername();
    @Nullable
    String getUemDeviceUDID();
}
