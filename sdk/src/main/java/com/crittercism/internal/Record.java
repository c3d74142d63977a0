/*
 * Defines what the record stores hold: each record is keyed by its getName value, as
 * BoundedRecordStore does on add and removeAll, and can be rendered as JSON through toJson.
 */
package com.crittercism.internal;

public interface Record extends Identifiable {
    Object toJson();
}
