/*
 * Runs one DataReporter for app-load events against an in-process HTTP server on a free loopback
 * port, to check when it sends and what it keeps after each answer. A test puts events into the
 * file store. The reporter posts them as an encoded batch, and the server handler decodes the
 * batch into received and answers with the status held in answer. The reporter's listener pushes
 * each HttpResponse into responses. nextBatch and nextResponse block on those queues for up to ten
 * seconds, so a send that never happens ends in a NullPointerException instead of a hang. The
 * deadlock test builds its own paused store and reporter.
 */
package com.crittercism.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;

import com.crittercism.app.AppSettings;
import com.crittercism.app.CrittercismConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The send rules, through a generic DataReporter against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceInfo deviceInfo =
            new DeviceInfo(new AppVersion(context, new CrittercismConfig()), context, "app");
    private final AppSettings settings = new AppSettings(context);
    // As the start has them: one schedules the sends, the other runs the uploads.
    private final ScheduledExecutorService dataExecutor = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService backgroundExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Filled on server threads with each decoded batch and drained by nextBatch; a blocking queue
     * because the server and the test run on different threads.
     */
    private final BlockingQueue<EventBatch> received = new LinkedBlockingQueue<>();
    /**
     * Filled by the reporter's listener with each answer, a status or an error, and drained by
     * nextResponse.
     */
    private final BlockingQueue<HttpResponse> responses = new LinkedBlockingQueue<>();
    // What the server answers: a status, or -1 to stall past the SDK's read timeout.
    private volatile int answer = 200;
    /**
     * Raw bytes of the last request, so a test can also decode them as JSON; volatile because a
     * server thread writes it.
     */
    private volatile byte[] body;
    private HttpServer server;
    private Repository<AppLoadEvent> store;
    private DataReporter reporter;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back below for the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handlers run on pool threads, so one stalled for four seconds does not hold up the
        // server's dispatcher.
        server.setExecutor(Executors.newCachedThreadPool());
        // The batch is decoded and queued before any answer, so nextBatch sees it even when the
        // answer is delayed or an error.
        server.createContext("/api/v2/protocol/event/u/apteligent", ex -> {
            body = ex.getRequestBody().readAllBytes();
            received.add(EventBatch.parseFrom(body));
            if (answer < 0) {
                // Four seconds, which the test expects to exceed the SDK's read timeout, so the
                // reporter sees a SocketTimeoutException.
                sleep(4000);
            }
            // A stall still ends with 200, after the client has given up; length -1 sends no
            // response body.
            ex.sendResponseHeaders(answer < 0 ? 200 : answer, -1);
            ex.close();
        });
        server.start();
        // No tenant here: an auth state other than CACHING, as the start leaves it with caching
        // mode off, so the generic reporter is not held. No wait between sends.
        AuthStateManager.state = AuthStateManager.AuthState.UNAUTHENTICATED;
        settings.set(AppSettings.APPLOADS_SEND_INTERVAL, 0L);

        EndpointConfig endpoints = new EndpointConfig();
        endpoints.baseUrl = new URL("http://127.0.0.1:" + server.getAddress().getPort());
        store = AppLoadEvent.createGenericStore(context, false);
        reporter = new DataReporter(endpoints, dataExecutor, backgroundExecutor, new HttpConnector(), store,
                new AppLoadEventBuilder(deviceInfo), "GENERIC-APPLOADS", settings,
                AppSettings.APPLOADS_ENABLED, AppSettings.APPLOADS_SEND_INTERVAL, AppSettings.APPLOADS_LAST_SEND);
        // Every answer the reporter gets lands in responses, where nextResponse waits for it.
        reporter.listener = responses::add;
    }

    @After
    public void tearDown() {
        // stop(0) closes without waiting for open exchanges; shutdownNow interrupts any send still
        // running, so no thread outlives the test.
        server.stop(0);
        dataExecutor.shutdownNow();
        backgroundExecutor.shutdownNow();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, so a shutdownNow during a
            // stall stays visible.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds an app-load event as the program does and adds it; once the reporter is opted in, the
     * tests rely on this add alone to start a send.
     */
    private AppLoadEvent put() {
        AppLoadEvent event = new AppLoadEvent.AppLoadEventBuilder()
                .withSession(deviceInfo).withAppSettings(settings).build();
        store.add(event);
        return event;
    }

    /** The ids of the next batch the server decoded. */
    private List<String> nextBatch() throws Exception {
        // Null after ten seconds without a batch, and the loop then throws, failing the test.
        EventBatch batch = received.poll(10, TimeUnit.SECONDS);
        List<String> ids = new ArrayList<>();
        for (Event event : batch.events) {
            // Ids pass through ProtoConverters so they compare with each event's uuid text.
            ids.add(ProtoConverters.toUuid(event).toString());
        }
        return ids;
    }

    /** Waits for the answer of the send under way and for the store update that follows it. */
    private HttpResponse nextResponse() throws Exception {
        HttpResponse response = responses.poll(10, TimeUnit.SECONDS);
        reporter.awaitPendingTasks();
        return response;
    }

    /** The active network: none when type is -1. */
    private void network(int type, boolean connected) {
        // Otherwise the shadow reports an available network of that type, with its state and
        // connected flag both following connected.
        Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                type < 0 ? null : ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED
                        : DetailedState.DISCONNECTED, type, 0, true, connected));
    }

    @Test
    public void serverErrorAndTimeoutKeepTheBatchWhileClientErrorDropsIt() throws Exception {
        // Opting in lets each add below start a send.
        reporter.setOptedIn(true);
        answer = 503;
        // 503 must keep the batch, so the next send has to carry first again.
        AppLoadEvent first = put();
        assertEquals(List.of(first.uuid.toString()), nextBatch());
        assertEquals(503, nextResponse().statusCode);

        answer = -1;
        AppLoadEvent second = put();
        // Both events: first kept after the 503, second just added.
        assertEquals(List.of(first.uuid.toString(), second.uuid.toString()), nextBatch());
        assertTrue(nextResponse().error instanceof SocketTimeoutException);
        // A timeout keeps the batch too: both events are still stored.
        assertEquals(2, store.getAll().size());

        // A 400 drops the batch: this send carries all three events and then the store must be
        // empty.
        answer = 400;
        put();
        assertEquals(3, nextBatch().size());
        // EventJsonWriter turns the raw request body into JSON; its events array must agree with
        // the decoded batch's three.
        assertEquals(3, new JSONObject(EventJsonWriter.toJson(body)).getJSONArray("events").length());
        assertEquals(400, nextResponse().statusCode);
        assertTrue(store.getAll().isEmpty());
    }

    @Test
    public void nothingIsSentWhileOfflineOrOnCellular() throws Exception {
        // Without the connectivity manager the reporter cannot see the shadowed network states set
        // below.
        reporter.setConnectivityManager(context.getSystemService(ConnectivityManager.class));
        reporter.setCellularAllowed(false);
        network(-1, false);
        reporter.setOptedIn(true);
        AppLoadEvent event = put();
        // The test expects null, meaning no send scheduled, when there is no active network.
        assertNull(reporter.scheduleImmediateSend());

        network(ConnectivityManager.TYPE_WIFI, false);
        // Wi-Fi present but not connected: still no send.
        assertNull(reporter.scheduleImmediateSend());

        network(ConnectivityManager.TYPE_MOBILE, true);
        // Connected, but mobile with cellular disallowed: no send.
        assertNull(reporter.scheduleImmediateSend());

        // Neither the three refusals nor the add itself reached the server.
        assertTrue(received.isEmpty());
        network(ConnectivityManager.TYPE_WIFI, true);
        // Connected Wi-Fi is the one case here that sends, and the single stored event arrives.
        reporter.scheduleImmediateSend();
        assertEquals(List.of(event.uuid.toString()), nextBatch());
    }

    /**
     * A reporter that holds its lock and reads its store, while another thread adds to the store
     * and the store's listener, the reporter, asks for that lock. The add is held inside its write
     * until the reader has the reporter's lock, so the two meet the same way on every run.
     */
    @Test(timeout = 10000)
    public void addWhileTheReporterReadsTheStoreDoesNotDeadlock() throws Exception {
        // writing opens once the adder is inside the store's write; reporterLocked opens once the
        // sender holds the reporter's monitor.
        final CountDownLatch writing = new CountDownLatch(1);
        final CountDownLatch reporterLocked = new CountDownLatch(1);
        // The real app-load serializer, wrapped so that write can be paused.
        final Repository.EventSerializer appLoads = new AppLoadEvent.AppLoadEventSerializer();
        final Repository<AppLoadEvent> held = new FileEventStore<>(context, "held_app_loads",
                new Repository.EventSerializer() {
                    @Override
                    public void write(Identifiable event, OutputStream out) throws IOException {
                        writing.countDown();
                        // The write stays here until the sender holds the reporter's lock, so the
                        // add is mid-write while the reporter reads the store.
                        await(reporterLocked);
                        appLoads.write(event, out);
                    }

                    @Override
                    public Identifiable read(File file) throws IOException {
                        return appLoads.read(file);
                    }
                }, 10);
        final DataReporter heldReporter = new DataReporter(new EndpointConfig(), dataExecutor, backgroundExecutor,
                new HttpConnector(), held, new AppLoadEventBuilder(deviceInfo), "GENERIC-APPLOADS", settings,
                AppSettings.APPLOADS_ENABLED, AppSettings.APPLOADS_SEND_INTERVAL, AppSettings.APPLOADS_LAST_SEND);
        // get() returns once this empty task has run, so work queued on dataExecutor while the
        // reporter was built is done before the two threads start.
        dataExecutor.submit(() -> { }).get();

        // The add runs the store's write and then its listener, the reporter, so it meets the
        // sender's lock.
        Thread adder = new Thread(() -> held.add(new AppLoadEvent.AppLoadEventBuilder()
                .withSession(deviceInfo).withAppSettings(settings).build()));
        Thread sender = new Thread(() -> {
            await(writing);
            // The latch opens only inside this block, so the adder resumes only after the monitor
            // is held.
            synchronized (heldReporter) {
                reporterLocked.countDown();
                heldReporter.sendPendingData();
            }
        });
        // Daemon threads, so a deadlock that trips the 10 second timeout does not keep the JVM
        // alive.
        adder.setDaemon(true);
        sender.setDaemon(true);
        adder.start();
        sender.start();
        adder.join();
        sender.join();
        // Both threads finished and the one event is stored.
        assertEquals(1, held.getAll().size());
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
