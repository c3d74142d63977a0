package com.crittercism.internal;

import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implementation of EventStore in which the set of records is bounded by a capacity.  When
 * inserting a new record into a store that's at capacity, it will remove the record with the
 * lowest uniqueId and insert the new record.
 */
public final class BoundedRecordStore<T extends Record> implements Repository<T> {

    /**
     * Sorted by uniqueId. IdGenerator pads the sequence to nine digits, so string order follows
     * issue order.
     */
    private final SortedMap<String, T> records = new TreeMap<String, T>();
    private final List<Listener> listeners = new LinkedList<Listener>();
    private int capacity;

    public BoundedRecordStore(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(T event) {
        synchronized (this) {
            // At capacity the smallest id, which is the oldest, is dropped first. A capacity below 1
            // makes firstKey fail on an empty map.
            if (records.size() >= capacity) {
                records.remove(records.firstKey());
            }
            records.put(event.getName(), event);
        }
        // Listeners run after this store's own lock is released, so one that waits for its
        // reporter's lock cannot hold up a reporter that is reading this store.
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onComplete();
            }
        }
        return true;
    }

    @Override
    public synchronized void remove(String uniqueId) {
        records.remove(uniqueId);
    }

    @Override
    public synchronized List<T> getAll() {
        // Returns a copy in id order, so callers may change it freely.
        return new LinkedList<T>(records.values());
    }

    @Override
    public List<T> getPending() {
        return getAll();
    }

    @Override
    public synchronized void removeAll(List<T> list) {
        // Removes each listed record by id. Ids not present are ignored.
        for (Record record : list) {
            records.remove(record.getName());
        }
    }

    @Override
    public synchronized void clear() {
        records.clear();
    }

    @Override
    public synchronized boolean isEmpty() {
        if (records.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
}
