package com.crittercism.internal;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * Event store that only keeps events in memory; events are lost if the application is killed.
 */
public final class InMemoryEventStore<T extends Identifiable> implements Repository<T> {

  /**
   * Must be at least 1. With 0, add calls firstKey on an empty map, which throws
   * NoSuchElementException.
   */
  public int capacity;
  public final TreeMap<String, T> store = new TreeMap<>();
  public final LinkedList<Listener> listeners = new LinkedList<>();

  public InMemoryEventStore(int capacity) {
    this.capacity = capacity;
  }

  @Override
  public boolean add(T item) {
    synchronized (this) {
      if (store.size() >= capacity) {
        // Evicts the smallest name in sort order, not the oldest insert. This happens even when the
        // new name already exists and would only replace an entry.
        store.remove(store.firstKey());
      }
      // An event with a name already stored replaces the earlier one.
      store.put(item.getName(), item);
    }
    // notify listeners
    synchronized (listeners) {
      final Iterator<Listener> iterator = listeners.iterator();
      while(iterator.hasNext()) {
        final Listener listener = iterator.next();
        // Listeners run with the listeners lock held but not the store's, so a listener that waits
        // for its reporter's lock cannot hold up a reporter that is reading this store.
        listener.onComplete();
      }
    }
    return true;
  }

  @Override
  public synchronized void remove(String name) {
    store.remove(name);
  }

  @Override
  public synchronized List<T> getAll() {
    // Returns a copy in name order, so callers may modify it freely.
    return new LinkedList<>(store.values());
  }

  @Override
  public List<T> getPending() {
    return getAll();
  }

  @Override
  public synchronized boolean isEmpty() {
    return store.size() == 0;
  }

  @Override
  public synchronized void removeAll(List<T> items) {
    for (T item : items) {
      store.remove(item.getName());
    }
  }

  @Override
  public synchronized void clear() {
    store.clear();
  }

  @Override
  public void addListener(final Listener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }
}
