package com.crittercism.internal;

public interface Record {
    /**
     * Key the stores use to order, evict and remove records.
     */
    String getUniqueId();
    Object toJson();
}
