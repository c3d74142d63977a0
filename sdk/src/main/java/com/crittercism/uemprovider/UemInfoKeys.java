package com.crittercism.uemprovider;

import org.jetbrains.annotations.NotNull;

/**
 * UEM Info Keys
 */
public final class UemInfoKeys {
    /**
     * Holds constants only; the private constructor makes INSTANCE the sole instance.
     */
    @NotNull
    public static final UemInfoKeys INSTANCE = new UemInfoKeys();

    /**
     * Key that maps to field denoting the device udid
     */
    @NotNull
    public static final String UEM_KEY_DEVICE_UDID = "intelsdk_device_udid";

    /**
     * Key that maps to the field denoting the serial number
     */
    @NotNull
    public static final String UEM_KEY_SERIAL_NUMBER = "intelsdk_serial_number";

    /**
     * Key that maps to the field denoting the username
     */
    @NotNull
    public static final String UEM_KEY_USERNAME = "intelsdk_username";

    /**
     * Value reserved for returning when the value for the field is unavailable
     */
    @NotNull
    public static final String UEM_KEY_UNAVAILABLE = "unavailable";

    /**
     * Private so that no other instance can exist beside INSTANCE.
     */
    private UemInfoKeys() {
    }

}
