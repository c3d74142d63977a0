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
  public synchronized boolean add(T item) {
    if (store.size() >= capacity) {
      // Evicts the smallest name in sort order, not the oldest insert. This happens even when the
      // new name already exists and would only replace an entry.
      store.remove(store.firstKey());
    }
    // An event with a name already stored replaces the earlier one.
    store.put(item.getName(), item);
    // notify listeners
    synchronized (listeners) {
      final Iterator<Listener> iterator = listeners.iterator();
      while(iterator.hasNext()) {
        final Listener listener = iterator.next();
        // Listeners run while both the store lock and the listeners lock are held.
        listener.onComplete();
      }
    }
    return true;
  }

  @Override
  public void remove(String name) {
    store.remove(name);
  }

  @Override
  public List<T> getAll() {
    // Returns a copy in name order, so callers may modify it freely.
    return new LinkedList<>(store.values());
  }

  @Override
  public List<T> getPending() {
    return getAll();
  }

  @Override
  public boolean isEmpty() {
    return store.size() > 0;
  }

  @Override
  public void setItems(List<T> items) {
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
