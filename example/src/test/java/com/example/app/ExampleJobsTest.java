/*
 * Runs each public-API job of the SDK, started once by StandInBackend's App, and checks what the
 * test server receives. The SDK and the server live for the whole class, so events pile up. Each
 * test therefore looks only for events that it alone produces, matched by a unique name or URL
 * through find and received. The received helper keeps calling sendNow and polls. Negative checks
 * use find, after giving the uploads time to happen. The tests read state, type and status codes
 * as the numbers the server records.
 */
package com.example.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;

import com.crittercism.apm.networkinsights.InstrumentedHttpUrlConnection;
import com.crittercism.app.Crittercism;
import com.crittercism.server.StandInServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The jobs of the example app's SDK, each from the public API to the stand-in server. Activities
 * attach to the Application of the running test, so the activity test runs first (name order),
 * while that one is still the app the SDK was started with.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExampleJobsTest extends StandInBackend {

    @Test
    public void a_activitiesAndConnectivityLeaveBreadcrumbs() throws Exception {
        // Taking one activity through setup, pause and stop produces three breadcrumbs: loaded,
        // foregrounded and backgrounded.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        // The network callbacks are read from the ConnectivityManager of the first App, the one
        // the SDK kept, not from the app of this test.
        ShadowConnectivityManager connectivity =
                Shadows.shadowOf(App.started.getSystemService(ConnectivityManager.class));
        // The network goes wifi, then mobile, then wifi again, and each switch is announced to
        // every registered callback. The move to mobile is expected as "Connection gained: mobile"
        // and the move back as "Connection lost: mobile".
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_WIFI}) {
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, true));
            for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
                callback.onAvailable(null);
            }
        }
        received("custom_event", "name", Activity.class.getName() + ": loaded");
        received("custom_event", "name", "Application foregrounded");
        received("custom_event", "name", "Application backgrounded");
        received("custom_event", "name", "Connection gained: mobile");
        received("custom_event", "name", "Connection lost: mobile");
    }

    @Test
    public void startReachesTheServer() throws Exception {
        // The breadcrumb from ExampleApplication.onCreate is expected with custom event type 0,
        // and the session-start breadcrumb with type 1.
        assertEquals(0, received("custom_event", "name", "example app started").getInt("custom_event_type"));
        assertEquals(1, received("custom_event", "name", "Session Start").getInt("custom_event_type"));
        assertEquals(2, received("user_flow", "name", "App Load").getInt("state"));
        received("appload", "app_id", ExampleApplication.APP_ID);
        // Robolectric builds an App for every test, yet exactly one appload is expected, because
        // the SDK is kept from the first start only.
        assertEquals(1, server.receivedEvents().stream().filter(e -> "appload".equals(e.optString("type"))).count());
    }

    @Test
    public void userFlowsAreSentEndedFailedAndTimedOut() throws Exception {
        Crittercism.beginUserFlow("checkout");
        Crittercism.endUserFlow("checkout");
        Crittercism.beginUserFlow("search");
        Crittercism.failUserFlow("search");
        Crittercism.beginUserFlow("slow");
        // State codes as this test expects them: an ended flow is 2, a failed flow is 4, and a
        // flow that timed out is 5.
        assertEquals(2, received("user_flow", "name", "checkout").getInt("state"));
        assertEquals(4, received("user_flow", "name", "search").getInt("state"));
        JSONObject slow = received("user_flow", "name", "slow");
        assertEquals(5, slow.getInt("state"));
        // The 1 ms timeout comes from the setting that App writes for "slow".
        assertEquals(1L, slow.getLong("user_flow_timeout_millis"));

        // a flow recorded under the name of a running one leaves the running one to end
        Crittercism.beginUserFlow("cart");
        // A recorded flow from 1000 ms to 3000 ms is expected with elapsed_time_millis of 3000 −
        // 1000 = 2000.
        Crittercism.recordUserFlow("cart", new Date(1000L), new Date(3000L));
        assertEquals("cart", received("user_flow", "elapsed_time_millis", 2000L).get("name"));
        Crittercism.endUserFlow("cart");
        long carts = 0;
        // Polls at most 150 × 200 ms = 30 s until two "cart" flows have arrived: the recorded one
        // and the running one ended just above.
        for (int i = 0; i < 150 && carts < 2; i++) {
            Crittercism.sendNow();
            Thread.sleep(200);
            carts = server.receivedEvents().stream().filter(e -> "user_flow".equals(e.optString("type"))
                    && "cart".equals(e.optJSONObject("attributes").optString("name"))).count();
        }
        assertEquals(2, carts);
    }

    @Test
    public void networkCallsAreRecordedByTheUrlRules() throws Exception {
        // This connection is wrapped by hand. The expected URL has lost its ?page=2, because
        // /events matches no allowed pattern.
        new InstrumentedHttpUrlConnection(new URL(BACKEND + "/events?page=2")).getInputStream().close();
        OkHttpClient client = Crittercism.getNetworkInstrumentation().instrument(new OkHttpClient());
        // /health matches the excluded pattern, so no event is expected for it. /search matches
        // the allowed pattern, so its query string is kept.
        client.newCall(new Request.Builder().url(BACKEND + "/health").build()).execute().close();
        client.newCall(new Request.Builder().url(BACKEND + "/search?q=kiwi").build()).execute().close();
        int closedPort;
        // Binding port 0 gets a free port. The socket is closed at once, so nothing listens there
        // and the call fails with an IOException, which is recorded as a net_error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/search";
        assertThrows(IOException.class, () -> client.newCall(new Request.Builder().url(unreachable).build()).execute());

        JSONObject wrapped = received("net_event", "url", BACKEND + "/events");
        assertEquals("GET", wrapped.get("http_method"));
        assertEquals(200, wrapped.getInt("http_status_code"));
        assertEquals(404, received("net_event", "url", BACKEND + "/search?q=kiwi").getInt("http_status_code"));
        assertTrue(received("net_error", "url", unreachable).getInt("net_error_code") != 0);
        // find, not received, because the point is that this event never appears.
        assertNull(find("net_event", "url", BACKEND + "/health"));

        // a body written in parts is sent whole: the server reads the JSON and refuses the token
        HttpURLConnection post = new InstrumentedHttpUrlConnection(new URL(BACKEND + StandInServer.TOKEN_PATH));
        // Two writes to the body must arrive as one JSON document. The 401 shows that the server
        // parsed the body and rejected the token, rather than failing to read it.
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream body = post.getOutputStream()) {
            body.write("{\"refresh_token\": ".getBytes(StandardCharsets.UTF_8));
            body.write("\"not a token\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(401, post.getResponseCode());
    }

    @Test
    public void lastLocationIsSentWithNetworkCalls() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(52.37);
        location.setLongitude(4.89);
        // The location applies to calls logged while it is set. Setting it to null clears it, so
        // the second call carries no latitude.
        Crittercism.setLastLocation(location);
        Crittercism.logNetworkRequest("GET", new URL(BACKEND + "/located"), 10, 0, 0, 200, null);
        Crittercism.setLastLocation(null);
        Crittercism.logNetworkRequest("GET", new URL(BACKEND + "/unlocated"), 10, 0, 0, 200, null);

        JSONObject located = received("net_event", "url", BACKEND + "/located");
        // A delta of 0 means the coordinates must survive unchanged.
        assertEquals(52.37, located.getDouble("latitude"), 0);
        assertEquals(4.89, located.getDouble("longitude"), 0);
        assertFalse(received("net_event", "url", BACKEND + "/unlocated").has("latitude"));
    }

    @Test
    public void usernameIsSentWithEvents() throws Exception {
        Crittercism.setUsername("alice");
        Crittercism.leaveBreadcrumb("signed in");
        // The username set before the breadcrumb is attached to it as user_name.
        assertEquals("alice", received("custom_event", "name", "signed in").get("user_name"));
    }

    @Test
    public void optingOutStopsUploadsAndOptingInResumesThem() throws Exception {
        Crittercism.setOptOutStatus(true);
        assertTrue(Crittercism.getOptOutStatus());
        Crittercism.leaveBreadcrumb("while opted out");
        // Ten sends at 200 ms apart, about 2 s, give any upload that opt-out failed to stop the
        // time to show up.
        for (int i = 0; i < 10; i++) {
            Crittercism.sendNow();
            Thread.sleep(200);
        }
        assertNull(find("custom_event", "name", "while opted out"));

        Crittercism.setOptOutStatus(false);
        assertFalse(Crittercism.getOptOutStatus());
        // The breadcrumb left while opted out was stored anyway, and it is uploaded once opting in
        // resumes the reporters.
        received("custom_event", "name", "while opted out");
    }
}
