/*
 * Drives the SDK's error paths and waits on the test server for each resulting event through the
 * inherited received helper, which calls sendNow until the event appears or 30 s pass. Handled
 * exceptions and plug-in crashes go through the public API. The uncaught crash is checked across
 * several Agents built on one app: the first has no hosts, so nothing is uploaded, and the next
 * one, with the example config, reads the stored crash and uploads it. A native dump file placed
 * before an Agent starts is expected to be uploaded as Base64 and then deleted.
 */
package com.example.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.crittercism.app.Agent;
import com.crittercism.app.CrittercismConfig;
import com.crittercism.app.Crittercism;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Crashes, handled exceptions and plug-in crashes of the example app, to the stand-in server. A
 * later start is a new Agent on the same app, as initialize builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashJobsTest extends StandInBackend {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void handledExceptionReachesTheServer() throws Exception {
        Crittercism.logHandledException(new IllegalStateException("retrying"));
        JSONObject exception = received("handled_exception_android", "error_reason", "retrying");
        assertEquals(IllegalStateException.class.getName(), exception.get("name"));
        // The exception is created in this test method, so its stack trace has to name this class.
        assertTrue(exception.getString("error_stacktrace_txt").contains(getClass().getName()));
    }

    @Test
    public void pluginCrashReachesTheServer() throws Exception {
        Crittercism.logPluginCrash("TypeError", "cart is undefined", "at checkout (app.js:12:5)\nat main (app.js:40:1)", 1);
        JSONObject crash = received("plugin_exception", "error_reason", "cart is undefined");
        assertEquals("TypeError", crash.get("name"));
        // The stack lines come back as given, with one newline added after the last line.
        assertEquals("at checkout (app.js:12:5)\nat main (app.js:40:1)\n", crash.getString("error_trace"));
        // The platform code passed as the last argument is sent unchanged, and a plug-in crash is
        // always sent as unhandled.
        assertEquals(1, crash.getInt("development_platform_enum"));
        assertFalse(crash.getBoolean("is_handled"));
    }

    @Test
    public void uncaughtCrashIsKeptForTheNextStartThatUploadsIt() throws Exception {
        List<Throwable> chained = new ArrayList<>();
        // This is set before the Agent is built, so the Agent's crash handler captures this lambda
        // as the previous handler. The assertion on chained then shows that the crash was passed
        // on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> chained.add(throwable));
        // A run without a host keeps everything on disk, as one that ends at its crash does.
        Agent crashing = new Agent(app, ExampleApplication.APP_ID, new CrittercismConfig());
        // The flow is begun without tenant scope and is still running when the crash happens, so
        // the crash cuts it short.
        crashing.userflowManager.beginUserflow("checkout", false);
        IllegalStateException crash = new IllegalStateException("boom");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        // The join makes sure the crash handler has finished with the crash before the next Agent
        // reads what was stored.
        thread.start();
        thread.join();
        assertEquals(List.of(crash), chained);

        // The second Agent reports the stored crash as lastCrash. A third Agent built right after
        // it finds none, so reading the crash uses it up.
        Agent next = new Agent(app, ExampleApplication.APP_ID, ExampleApplication.config());
        assertEquals(IllegalStateException.class.getName(), next.lastCrash.getName());
        assertEquals("boom", next.lastCrash.getReason());
        assertNull(new Agent(app, ExampleApplication.APP_ID, new CrittercismConfig()).lastCrash);
        JSONObject uploaded = received("crash_android", "error_reason", "boom");
        assertEquals(IllegalStateException.class.getName(), uploaded.get("name"));
        JSONObject flow = received("user_flow", "name", "checkout");
        // A flow cut short by a crash arrives with state 6 and carries the id of that crash.
        assertEquals(6, flow.getInt("state"));
        assertTrue(flow.has("crash_id"));
    }

    @Test
    public void ndkDumpIsUploadedAndDeleted() throws Exception {
        // This is the same files/com.crittercism/ndk_dumps directory the Agent scans, so the new
        // Agent finds the dump at startup.
        File dump = new File(app.getFilesDir(), "com.crittercism/ndk_dumps/native.dmp");
        dump.getParentFile().mkdirs();
        byte[] bytes = {'M', 'D', 'M', 'P', 0, 1, 2, 3};
        Files.write(dump.toPath(), bytes);

        // The Agent queues its NDK sender only because this directory now holds at least one file.
        new Agent(app, ExampleApplication.APP_ID, ExampleApplication.config());
        JSONObject crash = received("crash_android", "error_reason", "native.dmp");
        assertTrue(crash.getBoolean("is_ndk"));
        assertArrayEquals(bytes, Base64.decode(crash.getString("error_stacktrace_txt"), Base64.DEFAULT));
        // The dump is removed once it has been sent, so a later start does not upload it again.
        assertFalse(dump.exists());
    }
}
