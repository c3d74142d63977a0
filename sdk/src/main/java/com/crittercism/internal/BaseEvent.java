/*
 * Holds the fields shared by events: device info, settings, timestamps, a throwable and captured
 * thread stacks. It also converts a thread dump map into ThreadInfo entries. Subclasses supply
 * createEvent, which yields null in this base class.
 */
package com.crittercism.internal;

import com.crittercism.app.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseEvent<T extends BaseEvent2> {
    public DeviceInfo deviceInfo;
    public AppSettings settings;
    public Long timestampMillis;

    public Throwable throwable;
    public Long sessionStartMillis = null;
    public Map<Thread, StackTraceElement[]> threadStackTraces = null;
    public boolean tenant = false;


    /**
     * Each map entry yields one ThreadInfo holding the thread's name, id, state name and frames,
     * in the map's iteration order. A null map throws NullPointerException.
     */
    public final List<ThreadInfo> toThreadInfoList(final Map<Thread, StackTraceElement[]> threadStackTraces) {
        List<ThreadInfo> threads = new ArrayList<>();
        for (final Map.Entry<Thread, StackTraceElement[]> entry : threadStackTraces.entrySet()) {
            final Thread thread = entry.getKey();
            final StackTraceElement[] stackTraceElements = entry.getValue();

            final String name = thread.getName();
            final long id = thread.getId();
            final String state = thread.getState().name();

            final ThreadInfo threadInfo = new ThreadInfo(name, id, state, stackTraceElements);

            threads.add(threadInfo);
        }
        return threads;
    }

    public EndpointEvent endpointEvent;

    // the base implementation creates no event
    public T createEvent() {
        return null;
    }

}
