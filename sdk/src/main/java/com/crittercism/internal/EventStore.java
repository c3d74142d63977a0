package com.crittercism.internal;

import java.util.List;

/**
 * Public API of all event stores
 * */
public interface EventStore<T extends Record> {

    /** Add an event to this EventStore.
     * @param event Event to be stored
     * @return boolean whether the add operation was successfully started.
     */
    public boolean add(T event);

    /** Set the app id to use for storage.
     * @param appId app id to use for future event storage operations
     */
    public void setAppId(String appId);

    /** Get the events.
     * @return List of events
     */
    public List<T> getEvents();

    /** Check whether there are any events.
     * @return boolean whether there are any events
     */
    public boolean isEmpty();

    /** Set the events.
     * @param events the list of events to store
     */
    public void setEvents(List<T> events);

    /** Get any pending events.
     * @return List of events in the pending state
     */
    public List<T> getPending();

    /**
     *  Listener for the one-time completion of this store
     */
    public interface Callback {
        /**
         * Called to signal the store's one-time completion, the first point at which its events
         * can be returned; listeners registered with addListener wait for this before reading.
         */
        public void onComplete();
    }

    /** Add a callback for notification of completion.
     *
     *  @param callback A callback to be notified of the first
     *                  opportunity for events to be returned.
     */
    public void addListener(Callback callback);
}
