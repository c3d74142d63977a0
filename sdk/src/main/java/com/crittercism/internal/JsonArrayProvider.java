package com.crittercism.internal;

import org.json.JSONArray;

/**
 * For objects whose data serializes as a JSON array.
 */
public interface JsonArrayProvider {

    /**
     * Convert the data associated with this object to a JSONArray.
     * @return A JSONArray
     */
    JSONArray toJsonArray();

}
