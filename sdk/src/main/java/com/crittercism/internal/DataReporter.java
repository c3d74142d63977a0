/*
 * Collects items from a Repository and delivers them to the server in batches. The repository's
 * onComplete sets sendPending and calls scheduleSend, which delays a task on the scheduler until
 * sendIntervalMillis has passed since the last send. That task takes the pending items and builds
 * a request, and the executor then runs performRequest to send it and log it. Accepted items are
 * removed from the queue later, back on the scheduler. Both scheduling methods first ask
 * shouldNotSend, which checks opt-in, pending data, network, caching and token state. Settings
 * changes, network availability and opting in each try to schedule again, and the three future
 * fields keep sends from overlapping.
 */
package com.crittercism.internal;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.crittercism.app.AppSettings;
import com.crittercism.app.AppSettings.BoolSetting;
import com.crittercism.app.AppSettings.LongSetting;
import com.crittercism.app.AppSettings.SettingsListener;

/**
 * Manages data delivery to the server.
 */
public final class DataReporter implements Repository.Listener {

    public final String reporterName;
    public final HttpConnector connectionFactory;
    public final ScheduledExecutorService scheduler;
    public final ExecutorService executor;

    public EndpointConfig endpoints;
    public Repository dataQueue;
    public RequestBuilder requestFactory;
    public ResponseListener listener;

    /**
     * Minimum gap between sends, in milliseconds. It is read from settings in the constructor and
     * replaced by SettingsObserver under the instance lock.
     */
    public long sendIntervalMillis;
    public boolean cachingEnabled = false;
    /**
     * Starts false, so nothing is scheduled until setOptedIn(true) is called.
     */
    public boolean optedIn = false;
    /**
     * Time of the last send attempt. It is stored under lastSendTimeKey and read back in the
     * constructor, so a new instance keeps the interval running from the stored time.
     */
    public long lastSendTimeMillis = 0L;
    public AppSettings settings;
    public LongSetting lastSendTimeKey;
    /**
     * Set by onComplete and cleared when sendPendingData takes a batch. It is volatile because the
     * network callback and performRequest read it without the lock.
     */
    public volatile boolean sendPending = false;

    /**
     * This and the next two futures are either null or running while a stage is busy. isFinished
     * treats null and done the same, so a stage that never started does not block scheduling.
     */
    public volatile ScheduledFuture scheduledSend;
    public volatile Future sendTask;
    public volatile Future callbackTask;
    /**
     * Read once when the network callback is registered, and read again on each shouldNotSend
     * call.
     */
    public boolean cellularAllowed = true;
    public ConnectivityManager connectivityManager;
    public ConnectivityManager.NetworkCallback networkCallback;

    public interface ResponseListener {

        /**
         * Notification that a response has been received.
         *
         * @param response The detail of the response received from the server.
         */
        void onResponse(HttpResponse response);
    }

    public DataReporter(EndpointConfig endpoints,
                        ScheduledExecutorService scheduler,
                        ExecutorService executor,
                        HttpConnector connectionFactory,
                        Repository dataQueue,
                        RequestBuilder requestFactory,
                        String name,
                        AppSettings settings,
                        BoolSetting cachingKey,
                        LongSetting intervalKey,
                        LongSetting lastSendTimeKey) {
        this.endpoints = endpoints;
        this.scheduler = scheduler;
        this.executor = executor;
        this.connectionFactory = connectionFactory;
        this.dataQueue = dataQueue;
        this.requestFactory = requestFactory;
        this.reporterName = name;
        // Registers before the settings are read, so repository completions call onComplete from
        // this point on.
        this.dataQueue.addListener(this);
        // Data left in the queue from earlier is handled by queuing this check on the scheduler
        // instead of running it inline. When the check finds items, it marks them pending and
        // tries to schedule a send.
        this.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                if (!DataReporter.this.dataQueue.isEmpty()) {
                    Logger.debug(reporterName + ": found prev data");
                    onComplete();
                }
            }
        });

        this.settings = settings;
        this.lastSendTimeKey = lastSendTimeKey;
        this.lastSendTimeMillis = settings.get(this.lastSendTimeKey);
        this.sendIntervalMillis = settings.get(intervalKey);
        this.cachingEnabled = settings.get(cachingKey);
        // Keeps cachingEnabled and sendIntervalMillis in step with later settings changes. Changes
        // to any other key are ignored.
        this.settings.addListener(new SettingsObserver(cachingKey, intervalKey));
    }

    public final class SettingsObserver implements SettingsListener {

        public BoolSetting cachingKey;
        public LongSetting intervalKey;

        public SettingsObserver(BoolSetting cachingKey, LongSetting intervalKey) {
            this.cachingKey = cachingKey;
            this.intervalKey = intervalKey;
        }

        @Override
        public final void onSettingChanged(AppSettings settings, String key) {
            // Only a change of value counts. Turning caching on schedules a send. Turning it off
            // schedules nothing, because shouldNotSend then blocks later sends.
            if (cachingKey.key.equals(key)) {
                boolean isEnabled = cachingKey.get(settings.getStore());
                synchronized (DataReporter.this) {
                    if (cachingEnabled != isEnabled) {
                        cachingEnabled = isEnabled;
                        if (isEnabled) {
                            scheduleSend();
                        }
                    }
                }
            } else if (intervalKey.key.equals(key)) {
                long sendInterval = intervalKey.get(settings.getStore());
                TimeUnit unit = TimeUnit.MILLISECONDS;
                synchronized (DataReporter.this) {
                    // TimeUnit.MILLISECONDS.toMillis returns the value unchanged. The new interval
                    // applies to the next scheduleSend, and a send that is already scheduled keeps
                    // its delay.
                    sendIntervalMillis = unit.toMillis(sendInterval);
                }
            }
        }
    }

    /**
     * Stores the connectivity manager and, if it is not null, registers a network callback that
     * triggers a pending send once a suitable network becomes available. Only Wi-Fi networks are
     * requested when cellular sending is not allowed.
     * @param connectivityManager - system service used to determine the type of network
     */
    public final void setConnectivityManager(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
        if (this.connectivityManager != null) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // The request is built once here, so the cellular setting at this moment decides which
            // networks report onAvailable. Calling setCellularAllowed later does not change this
            // request.
            if (!this.cellularAllowed) {
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            }
            NetworkRequest request = builder.build();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // A newly available network only leads to a send when data is waiting.
                    // scheduleSend still runs every other check.
                    if (sendPending) {
                        scheduleSend();
                    }
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    Logger.verbose("onLosing: " + network);
                }

                @Override
                public void onLost(Network network) {//NO-OP
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities cap) {//NO-OP
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties link) {//NO-OP
                }
            };
            this.connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    /**
     * Sets whether data may be sent over a cellular network.
     *
     * @param cellularAllowed
     */
    public final void setCellularAllowed(boolean cellularAllowed) {
        // Affects only the offline test in shouldNotSend. The network request that is already
        // registered keeps its transport filter.
        this.cellularAllowed = cellularAllowed;
    }

    @Override
    public final String toString() {
        return reporterName;
    }

    /**
     * Takes the pending data from the queue and, if there is any, sends it asynchronously.
     */
    public final synchronized void sendPendingData() {
        // The time is recorded before the queue is checked, so an attempt with no data still
        // restarts the interval. For example, an empty attempt now with a 60000 ms interval pushes
        // the next delayed send to 60 s from now.
        long now = System.currentTimeMillis();
        settings.set(lastSendTimeKey, now);
        lastSendTimeMillis = now;

        final List data = dataQueue.getPending();
        // The flag is kept in hadData so that it can be restored if no request can be built.
        boolean hadData = sendPending;
        sendPending = false;
        if (data.isEmpty()) {
            return;
        }
        HttpRequest built;
        try {
            built = requestFactory.build(endpoints, data);
        } catch (IOException e) {
            for (Identifiable id : (List<Identifiable>) data) {
                dataQueue.remove(id.getName());
            }
            return;
        }
        final HttpRequest request = built;
        // A null request leaves the items in the queue and restores the pending flag that was just
        // cleared.
        if (request == null) {
            // no request could be built; keep the pending flag
            sendPending = hadData;
            return;
        }

        // Network I/O runs on the executor so the scheduler thread stays free for timing and queue
        // removal. sendTask lets scheduleSend see that a send is in progress.
        sendTask = executor.submit(new Runnable() {
            @Override
            public void run() {
                performRequest(request, data);
            }
        });
    }

    /**
     * Sends one batch and logs the request and response when the log priority allows it. It then
     * decides from the result whether the batch leaves the queue, informs the listener, and tries
     * to schedule again for data that arrived in the meantime.
     */
    private void performRequest(HttpRequest request, final List data) {
        // logging
        int requestLogLevel = LogConfig.priority(Logger.currentLevel);
        // Request and response logging both run only when the log priority is at least 350.
        if (requestLogLevel >= 400 || requestLogLevel >= 350) {
            Logger.debug(" ");
            Logger.debug("----- BEGIN HTTP REQUEST -----");
            if (request != null) {
                Logger.debug(request.method + " " + request.url.getHost());
                Logger.verbose("----- internal debug: -----");
                Logger.verbose(request.method + " " + request.url.toExternalForm() + " HTTP/1.1");
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    Logger.verbose(header.getKey() + ": " + header.getValue());
                }
                Logger.verbose("");
                if (request instanceof EventUploadRequest) {
                    String body;
                    try {
                        // If EventJsonWriter fails, the stack trace is logged in place of the body
                        // and the send still goes ahead.
                        body = EventJsonWriter.toJson(request.body);
                    } catch (Exception e) {
                        StringWriter strWriter = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(strWriter);
                        e.printStackTrace(printWriter);
                        body = strWriter.toString();
                    }

                    Logger.debug(body);
                } else if (request.body != null) {
                    String body = new String(request.body);
                    try {
                        // Bodies that parse as a JSON object or array are logged with an indent of
                        // 4. Any other body, including one that fails to parse, is logged as raw
                        // text.
                        Object jsonTokener = new JSONTokener(body).nextValue();
                        if (jsonTokener instanceof JSONObject) {
                            JSONObject jsonObject = (JSONObject) jsonTokener;
                            Logger.verbose(jsonObject.toString(4));
                        } else if (jsonTokener instanceof JSONArray) {
                            JSONArray jsonArray = (JSONArray) jsonTokener;
                            Logger.verbose(jsonArray.toString(4));
                        } else {
                            Logger.verbose(body);
                        }
                    } catch (JSONException e) {
                        Logger.verbose(body);
                    }
                }
                Logger.debug("-----  END HTTP REQUEST  -----");
                Logger.debug(" ");
            } else {
                Logger.debug("null");
            }
        }
        // logging - end

        HttpURLConnection connection = null;
        HttpResponse response;
        try {
            connection = HttpConnector.openConnection(connectionFactory.sslSocketFactory, request);
            // Only POST writes a body. Other methods send headers only.
            if ("POST".equalsIgnoreCase(request.method)) {
                connection.getOutputStream().write(request.body);
            }
            int responseCode = connection.getResponseCode();
            byte[] responseBody;
            // Non-2xx responses are read from the error stream, because
            // HttpURLConnection.getInputStream throws for error status codes.
            if (responseCode >= 200 && responseCode < 300) {
                responseBody = FileUtils.readBytes(connection.getInputStream());
            } else {
                responseBody = FileUtils.readBytes(connection.getErrorStream());
            }
            response = new HttpResponse(responseCode, responseBody);
        } catch (Exception e) {
            // Any failure, from connecting through reading, becomes a response that carries the
            // exception. Its status code is whatever HttpResponse gives an exception case.
            response = new HttpResponse(e);
        } finally {
            if (connection != null) {
                // The connection is disconnected on both success and failure.
                connection.disconnect();
            }
        }
        URL url = request.url;

        // logging
        int responseLogLevel = LogConfig.priority(Logger.currentLevel);
        if (responseLogLevel >= 400 || responseLogLevel >= 350) {
            Logger.debug(" ");
            Logger.debug("----- BEGIN HTTP RESPONSE -----");
            Logger.debug(response.statusCode + " " + url.getHost());
            Logger.verbose(response.statusCode + " " + url.toExternalForm());
            Logger.debug(" ");
            if (response.body != null) {
                String body = new String(response.body);
                try {
                    Object jsonTokener = new JSONTokener(body).nextValue();
                    if (jsonTokener instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) jsonTokener;
                        Logger.verbose("response body:");
                        Logger.verbose(jsonObject.toString(4));
                    } else if (jsonTokener instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) jsonTokener;
                        Logger.verbose("response body:");
                        Logger.verbose(jsonArray.toString(4));
                    } else {
                        Logger.verbose("response body:");
                        Logger.verbose(body);
                    }
                } catch (JSONException e) {
                    Logger.verbose("error parsing response body:");
                    Logger.verbose(body);
                }
            } else {
                if (response.error != null) {
                    Logger.verbose(response.error);
                } else {
                    Logger.debug("null response body");
                }
            }
            Logger.debug("-----  END HTTP RESPONSE  -----");
            Logger.debug(" ");
        }
        // logging - end

        // remove the sent data from the queue unless the failure is a server error or a timeout
        if ((response.statusCode >= 200 && response.statusCode < 300) ||
                (response.statusCode < 500 && !(response.error instanceof SocketTimeoutException))) {
            completeSend(data);
        }
        // The listener gets every response, whether the items were removed or kept.
        if (listener != null) {
            listener.onResponse(response);
        }
        // This is cleared before rescheduling because this task is still running, so its future is
        // not yet done. If it were left set, scheduleSend would refuse and the pending data would
        // wait for the next trigger.
        sendTask = null;
        if (sendPending) {
            scheduleSend();
        }
    }

    /**
     * Removal runs on the scheduler, so the items stay in the queue until that task runs.
     * callbackTask lets awaitPendingTasks wait for the removal.
     */
    public final synchronized void completeSend(final List<Identifiable> data) {
        callbackTask = scheduler.submit(new Runnable() {
            @Override
            public void run() {
                dataQueue.removeAll(data);
                callbackTask = null;
            }
        });
    }

    public final boolean isFinished(@Nullable Future fut) {
        return fut == null || fut.isDone();
    }

    /**
     * Schedules an asynchronous send operation.
     *
     * @return the task on the scheduledSend thread
     */
    public final synchronized Future scheduleSend() {
        // Returns null when sending is blocked or a delayed or in-flight send already exists. In
        // the busy cases sendPending stays set, and performRequest checks it again when it
        // finishes.
        boolean isSending = !isFinished(scheduledSend);
        boolean prevScheduleExists = !isFinished(sendTask);
        if (shouldNotSend() || isSending || prevScheduleExists) {
            return null;
        }

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                sendPendingData();
                // Clearing the field after the run lets the next scheduleSend go ahead.
                scheduledSend = null;
            }
        };
        long timeTillNextSend;
        synchronized (this) {
            // The delay is the interval minus the time since the last send, with a floor of 0.
            // With 60000 ms, a send 45000 ms ago gives 15000 and one 90000 ms ago gives 0. If the
            // last send time is not in the past, the full interval is used.
            timeTillNextSend = sendIntervalMillis;
            long millisSinceLastSend = System.currentTimeMillis() - lastSendTimeMillis;
            if (millisSinceLastSend > 0 && (timeTillNextSend -= millisSinceLastSend) < 0) {
                timeTillNextSend = 0;
            }
        }
        Logger.verbose(reporterName + ", timeTillNextSend: " + timeTillNextSend);
        try {
            // When the scheduler refuses the task, the error is logged and scheduledSend keeps its
            // old value.
            scheduledSend = scheduler.schedule(r, timeTillNextSend, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException err) {
            Logger.error("unable to schedule sending data", err);
        }
        return scheduledSend;
    }

    /**
     * Sends at once instead of waiting for the interval. Any delayed send still waiting is
     * cancelled without interruption. Unlike scheduleSend, this does not check sendTask, so it can
     * start while an earlier batch is still in flight.
     */
    public final synchronized Future scheduleImmediateSend() {
        Logger.info(" scheduleImmediateSend  start " + reporterName);
        if (shouldNotSend()) {
            Logger.info(" scheduleImmediateSend  return null " + reporterName);
            return null;
        }
        Future pending = scheduledSend;
        if (!isFinished(pending)) {
            Logger.info(" scheduleImmediateSend  scheduledSend cancel " + reporterName);
            pending.cancel(false);
        }

        final Runnable send = () -> {
            sendPendingData();
            scheduledSend = null;
        };
        try {
            Logger.info(" scheduleImmediateSend  scheduledSend schedule " + reporterName);
            scheduledSend = scheduler.schedule(send, 0, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException err) {
            Logger.error("unable to schedule sending data", err);
        }
        return scheduledSend;
    }

    @VisibleForTesting
    public final boolean shouldNotSend() {
        boolean optOut;
        synchronized (this) {
            optOut = !optedIn;
        }
        boolean noDataAvailable;
        synchronized (this) {
            noDataAvailable = !sendPending;
        }
        boolean offline = false;
        // Without a connectivity manager the device counts as online. With one, having no active
        // network, a network that is not connected, or a non-Wi-Fi network when cellular is not
        // allowed all count as offline.
        if (connectivityManager != null) {
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            if (ni != null) {
                int type = ni.getType();
                offline = !ni.isConnected() || !(cellularAllowed || (type == ConnectivityManager.TYPE_WIFI));
            } else {
                offline = true;
            }
        }
        boolean caching = AuthStateManager.isCaching();
        boolean cachingDisabledByServer;
        synchronized (this) {
            cachingDisabledByServer = !cachingEnabled;
        }
        boolean inProgress;
        synchronized (TokenManager.class) {
            TokenManager tm = TokenManager.INSTANCE;
            // a token query older than a minute is no longer treated as in progress
            boolean queryExpired = System.currentTimeMillis() - TokenManager.lastRequestTime >= 60000L;
            inProgress = TokenManager.refreshInProgress && !queryExpired;
        }

        String tmpName = reporterName;
        int nameIndex = -1;
        // Compares the reporter name by hash code and then with equals. The four listed names give
        // indices 0 to 3, and any other name gives -1.
        switch (tmpName.hashCode()) {
            case -1969381039:
                if (tmpName.equals("DH-AUTH")) {
                    nameIndex = 0;
                }
                break;
            case 1098665902:
                if (tmpName.equals("DH-DEPLOYMENT")) {
                    nameIndex = 1;
                }
                break;
            case 1556937899:
                if (tmpName.equals("DH-CONFIG")) {
                    nameIndex = 2;
                }
                break;
            case 1976934493:
                if (tmpName.equals("DH-REGION")) {
                    nameIndex = 3;
                }
        }

        boolean isDhSend;
        switch (nameIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
                isDhSend = true;
                break;
            default:
                isDhSend = false;
        }

        boolean cachingCond;
        boolean authQueryInProgress;
        // Caching and a token query block only reporters outside the four listed names, and only
        // while caching mode is enabled. The listed reporters ignore both conditions.
        if (!isDhSend && AuthStateManager.isCachingModeEnabled()) {
            cachingCond = caching;
            authQueryInProgress = inProgress;
        } else {
            cachingCond = false;
            authQueryInProgress = false;
        }

        boolean result = (optOut || noDataAvailable || offline || cachingCond || cachingDisabledByServer || authQueryInProgress);
        String message = "Reporter %s Parameters: Opt Out: %s , No Data Available: %s, Offline: %s, Caching: %s, Disabled by Server: %s, Querying for Token: %s \n Should Not Send returning: %s";
        Logger.debug(String.format(message, reporterName, optOut, noDataAvailable, offline, cachingCond, cachingDisabledByServer, authQueryInProgress, result));
        return result;
    }

    public final synchronized void setOptedIn(boolean optedIn) {
        // Setting the same value again does nothing. Opting out cancels nothing already scheduled;
        // it only makes shouldNotSend refuse later scheduling.
        if (this.optedIn == optedIn) {
            return;
        }
        this.optedIn = optedIn;
        if (optedIn) {
            scheduleSend();
        }
    }

    @Override
    public final void onComplete() {
        // The flag is set before scheduleSend because shouldNotSend reports no data while it is
        // false.
        sendPending = true;
        scheduleSend();
    }

    @Override
    public final void onError() {
    }

    /**
     * Blocks until the pending tasks complete or the thread is interrupted.
     */
    public final void awaitPendingTasks() throws InterruptedException, ExecutionException {
        // Each future is copied to a local first because the tasks set the fields to null when
        // they finish. The waits follow the pipeline order: delayed send, network send, then queue
        // removal.
        Future scheduled = scheduledSend;
        if (scheduled != null) {
            scheduled.get();
        }
        Future send = sendTask;
        if (send != null) {
            send.get();
        }
        Future callback = callbackTask;
        if (callback != null) {
            callback.get();
        }
    }

}
