/*
 * Implements Repository as a store that keeps nothing: add discards each record yet reports
 * success, both reads return a new empty list, isEmpty is always true, and listeners are dropped,
 * so none is ever notified.
 */
package com.crittercism.internal;

import java.util.LinkedList;
import java.util.List;

public final class NoOpRecordStore<T extends Record> implements Repository<T> {

    @Override
    public boolean add(T event) {
        return true;
    }

    @Override
    public void remove(String uniqueId) {
    }

    @Override
    public List<T> getAll() {
        return new LinkedList<T>();
    }

    @Override
    public List<T> getPending() {
        return new LinkedList<T>();
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void removeAll(List<T> list) {
    }

    @Override
    public void clear() {
    }

    @Override
    public void addListener(Listener listener) {
    }
}
