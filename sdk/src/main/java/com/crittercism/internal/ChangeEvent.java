package com.crittercism.internal;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A change event identified by a generated key.
 */
public final class ChangeEvent implements Identifiable {
    public String key;
    public Object payload;

    public ChangeEvent(String key, Object payload) {
        this.key = key;
        this.payload = payload;
    }

    /**
     * Creates a ChangeEvent.
     *
     * @param type the supported type of the change event
     */
    public static ChangeEvent create(int type, String payload) {
        HashMap<String, Object> eventMap = new HashMap<>();
        // Type 0 is rejected: throwing null raises a NullPointerException.
        if (type == 0) {
            throw null;
        } else {
            // The stored change value is type minus one, so type 1 is recorded as 0.
            eventMap.put("change", type - 1);
            eventMap.put("type", payload);
        }
        JSONObject event = new JSONObject(eventMap);

        // This generated id becomes the key that getName returns and the queue uses to identify
        // the event.
        String eventKey = IdGenerator.INSTANCE.nextId();
        return new ChangeEvent(eventKey, event);
    }

    @Override
    public final String getName() {
        return this.key;
    }
}
