/*
 * Models one timed user flow: it starts running (state 2), collects foreground and background
 * StateEvents, and finish moves it once to an end state, switching to timed out (6) when the
 * active time passes the timeout. computeActiveTime adds up either the whole span or only the
 * foreground stretches, depending on mode.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

public final class Userflow implements Identifiable {

    /**
     * Keeps at most the first 255 chars; s must not be null.
     */
    public static String truncate(String s) {
        return s.length() > 255
                ? s.substring(0, 255)
                : s;
    }

    /**
     * End states (values of state) that the v1 transactions upload counts as system endings; any
     * other end state also sends the breadcrumbs.
     */
    public static final class TransactionType {
        public static final int SUCCESS = 3;
        public static final int ABORTED = 8;
        public static final int INTERRUPTED = 4;
    }

    public Userflow() {}

    public Userflow(String name, long startTimeStamp, int counter, long timeout, int mode, boolean tenantScoped) {
        this.uuid = UUID.randomUUID();
        this.name = Userflow.truncate(name);
        this.counter = counter;
        this.startTime = startTimeStamp;
        this.timeout = timeout;
        this.mode = mode;
        this.tenantScoped = tenantScoped;
    }

    // state 2 marks entering the foreground, 1 entering the background
    public static final class StateEvent implements Comparable {
        public int state;
        public long timestamp;

        public StateEvent(int state, long timestamp) {
            this.state = state;
            this.timestamp = timestamp;
        }
        
        @Override
        public final int compareTo(@NonNull Object anotherEvent) {
            long myTimestamp = this.timestamp;
            long theirTimestamp = ((StateEvent) anotherEvent).timestamp;

            if (myTimestamp < theirTimestamp) return -1;
            if (myTimestamp == theirTimestamp) return 0;
            return 1;
        }
    }
    
    public String name;
    public long timeout = -1L;
    public int counter = -1;
    public long startTime;
    /**
     * A negative end time means not ended yet, and computeActiveTime then measures up to the
     * current time.
     */
    public long endTime = -1L;
    public boolean tenantScoped = false;

    // 2 = running, 3 = ended, 5 = failed, 6 = timed out, 7 = crashed
    public int state = 2;
    // 3 counts background time toward the duration
    public int mode = 1;
    public String sessionId = IdGenerator.INSTANCE.nextId();
    public LinkedList events = new LinkedList();
    public String failureReason = "";
    public UUID uuid;

    /**
     * Trims, then cuts to 255 chars; a null or blank reason leaves the earlier reason in place.
     */
    public final void setFailureReason(String failureReason) {
        if (failureReason == null) {
            return;
        }

        failureReason = failureReason.trim();

        if (failureReason.length() > 255) {
            failureReason = failureReason.substring(0, 255);
        }

        // Ignore an empty reason
        if (failureReason.isEmpty()) {
            return;
        }

        // Accept the failure reason
        this.failureReason = failureReason;
    }

    /**
     * Sorts and prunes events in place, so later calls and callers see the cleaned list.
     */
    public final long computeActiveTime() {
        long endTimestamp = endTime >= 0 ? endTime : System.currentTimeMillis();
        Collections.sort(this.events);
        // Delete out-of-window state events
        for (Iterator it = this.events.iterator(); it.hasNext();) {
            long eventTimestamp = ((StateEvent) it.next()).timestamp;
            if (eventTimestamp < this.startTime || eventTimestamp > endTimestamp) {
                it.remove();
            }
        }

        // A timed-out flow reports exactly its timeout, whatever the clock says.
        if (this.state == 6) {
            return this.timeout;
        }
        if (mode == 3 || this.events.isEmpty()) {
            return endTimestamp - this.startTime;
        }

        // Check remaining event stream starting from lowest timestamp
        long cumulativeForegroundTime = 0;
        long lastTimestamp = this.startTime;
        // The state before the first event is taken as its opposite: a first foreground event
        // means the flow began in the background.
        int lastState = ((StateEvent) this.events.get(0)).state == 2
            ? 1
            : 2;
        // Example: start 1000, end 5000, background at 2000, foreground at 3000. The first event
        // is background, so lastState starts at 2; 2000 adds 1000, 3000 adds nothing, and the tail
        // adds 2000, giving 3000.
        for (Iterator it = this.events.iterator(); it.hasNext();) {
            StateEvent event = (StateEvent) it.next();
            long eventTimestamp = event.timestamp;
            if (eventTimestamp < this.startTime) {
                continue;
            }
            if (eventTimestamp > endTimestamp) {
                break;
            }

            if (lastState == 2) {
                cumulativeForegroundTime += (eventTimestamp - lastTimestamp);
            }
            lastTimestamp = eventTimestamp;
            lastState = event.state;
        }
        if (lastState == 2) {
            cumulativeForegroundTime += endTimestamp - lastTimestamp;
        }
        return cumulativeForegroundTime;
    }

    /**
     * Only the first call on a running flow counts; later calls are ignored. The active time is
     * checked while the state is still 2, and if it exceeds the timeout the requested state
     * becomes 6: timeout 5000 and active time 6000 give 6 even when 3 was asked.
     */
    public final void finish(int state, long endTimestamp) {
        if (this.state != 2) {
            return;
        }

        this.endTime = endTimestamp;
        if (computeActiveTime() > timeout) {
            this.state = 6;
        } else {
            this.state = state;
        }
    }

    @Override
    public final String getName() {
        return sessionId;
    }
}
