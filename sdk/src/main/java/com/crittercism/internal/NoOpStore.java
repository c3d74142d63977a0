/*
 * Implements Repository by keeping nothing. add reports success without storing the value,
 * listeners are not registered, and queries return a fresh empty list or true for isEmpty. It can
 * therefore stand wherever a Repository is expected and nothing must be kept.
 */
package com.crittercism.internal;

import java.util.LinkedList;
import java.util.List;

/**
 * An event store that ignores all events
 */
public final class NoOpStore<T extends Identifiable> implements Repository<T> {

    @Override
    public final void addListener(Listener listener) {}

    @Override
    public final boolean add(T value) { return true; }

    @Override
    public final void removeAll(List<T> items) {}

    @Override
    public final List<T> getPending() { return new LinkedList<>(); }

    @Override
    public final void remove(String name) {}

    @Override
    public final List<T> getAll() { return new LinkedList<>(); }

    @Override
    public final boolean isEmpty() { return true; }

    @Override
    public final void clear() {}
}
