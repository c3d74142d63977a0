package com.crittercism.internal;

import java.util.LinkedList;
import java.util.List;

/**
 * Accepts and drops every record. add always reports success, and every read returns a new empty
 * list.
 */
public final class NoOpRecordStore<T extends Record> implements EventStore<T> {

    @Override
    public boolean add(T event) {
        return true;
    }

    @Override
    public void setAppId(String oldUniqueId) {
    }

    @Override
    public List<T> getEvents() {
        return new LinkedList<T>();
    }

    @Override
    public List<T> getPending() {
        return new LinkedList<T>();
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void setEvents(List<T> list) {
    }

    @Override
    public void addListener(Callback listener) {
    }
}
