/*
 * Builds one event of each stored kind through its builder, adds it through that kind's store, and
 * compares the fields of a second store's read-back by reflection. A second test takes each
 * serializer's JSON, rewrites dataVersion to each listed older version with that version's missing
 * keys removed, and checks it still reads with the same name. The same JSON with an unknown
 * version must throw IOException. kinds() ties each store factory to its sample event and older
 * versions, and fields() turns objects into text that can be compared. The static builders are
 * package-visible, and SettingsAndStoresTest reuses device().
 */
package com.crittercism.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.crittercism.app.AppSettings;
import com.crittercism.app.CrittercismConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every event kind that the jobs store, built by its builder, read back equal from its store's
 * files; the older data versions its reader accepts, and an unknown one refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRoundTripTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceInfo device = device(context);
    private final AppSettings settings = new AppSettings(context);

    /** One event kind: its store, an event, and the older versions with the keys they lack. */
    private static final class Kind {
        /**
         * A factory, not one store: the first test calls it twice, so the read-back comes through
         * a second store opened on the files the first wrote.
         */
        final Supplier<Repository<?>> store;
        final Identifiable event;
        /**
         * Each string is a version followed by space-separated keys; an empty array means only the
         * unknown version is checked for that kind.
         */
        final String[] older;

        Kind(Supplier<Repository<?>> store, Identifiable event, String... older) {
            this.store = store;
            this.event = event;
            this.older = older;
        }
    }

    /**
     * Builds fresh sample events and factories on each call, so each test starts from its own.
     */
    private List<Kind> kinds() {
        final Context c = context;
        // For Breadcrumb, "2.0.0 tenant userflowId" sets dataVersion to 2.0.0 and deletes both
        // tenant and userflowId before the read.
        return Arrays.asList(
                new Kind(() -> AppLoadEvent.createGenericStore(c, false), appLoad(device, settings), "2.0.0 tenant"),
                new Kind(() -> Breadcrumb.createGenericStore(c, false), breadcrumb(device, settings),
                        "2.0.0 tenant userflowId", "2.0.1 userflowId"),
                new Kind(() -> UserFlowEvent.genericQueue(c, false), userFlow(device, settings, 1),
                        "2.0.0 tenant userFlowFailureReason timestampMillis", "2.0.1 userFlowFailureReason"),
                // a flow of no type (0) is stored as -1 and read back as 0
                new Kind(() -> UserFlowEvent.tenantQueue(c, false), userFlow(device, settings, 0)),
                new Kind(() -> NetEventRecord.genericQueue(c, false), netEvent(device, settings), "2.0.0 tenant"),
                new Kind(() -> NetErrorRecord.genericQueue(c, false), netError(device, settings), "2.0.0 tenant"),
                new Kind(() -> CrashReport.crashesQueue(c, false), crash(device, settings),
                        "2.0.0 tenant stacktraceStr", "2.1.0 tenant"),
                new Kind(() -> NdkCrashEvent2.createStore(c, false), ndkCrash(device, settings, c)),
                new Kind(() -> ExceptionEvent.genericQueue(c, false), pluginCrash(device, settings),
                        "2.0.0 tenant stacktraceStr", "2.1.0 tenant"));
    }

    @Test
    public void everyKindReadsBackEqualFromItsStore() throws Exception {
        for (Kind kind : kinds()) {
            final String name = kind.event.getClass().getSimpleName();
            // Unchecked cast so the sample event can be added; the factory only promises
            // Repository<?>.
            @SuppressWarnings("unchecked") final Repository<Identifiable> store = (Repository<Identifiable>) kind.store.get();
            // add must report true, meaning the event was stored.
            assertTrue(name, store.add(kind.event));
            final List<?> back = kind.store.get().getAll();
            assertEquals(name, 1, back.size());
            // The read-back must be a new object decoded from the files, not the instance that was
            // added.
            assertNotSame(name, kind.event, back.get(0));
            // Compared as field text from fields(), which covers nested SDK objects, lists and
            // double arrays.
            assertEquals(name, fields(kind.event), fields(back.get(0)));
        }
    }

    @Test
    public void olderVersionsParseAndUnknownOnesAreRefused() throws Exception {
        for (Kind kind : kinds()) {
            final String name = kind.event.getClass().getSimpleName();
            // The serializer comes straight from the FileEventStore, so the JSON can be edited
            // between write and read.
            final Repository.EventSerializer serializer = ((FileEventStore<?>) kind.store.get()).serializer;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The current format as JSON text in out, reused for every older version and for the
            // unknown one.
            serializer.write(kind.event, out);
            for (String older : kind.older) {
                final String[] keys = older.split(" ");
                // A fresh copy for each older version, so key removals don't pile up across
                // versions.
                final JSONObject json = new JSONObject(out.toString("UTF-8"));
                json.put("dataVersion", keys[0]);
                for (int i = 1; i < keys.length; i++) {
                    json.remove(keys[i]);
                }
                final Identifiable back = read(serializer, json);
                // Only the name is compared, since the removed keys change other fields.
                assertEquals(name + " " + older, kind.event.getName(), back.getName());
                // without the key the tenant flag stays false
                assertFalse(name + " " + older, older.contains("tenant") && ((BaseEvent2) back).isTenant());
            }
            // An unknown version on otherwise current data must be refused.
            final JSONObject unknown = new JSONObject(out.toString("UTF-8")).put("dataVersion", "9.9.9");
            assertThrows(name, IOException.class, () -> read(serializer, unknown));
        }
    }

    private Identifiable read(Repository.EventSerializer serializer, JSONObject json) throws IOException {
        // One scratch file in the cache dir, overwritten on each call.
        final File file = new File(context.getCacheDir(), "event.json");
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        return serializer.read(file);
    }

    /** Every field, nested ones of the SDK's own classes too, as text. */
    static String fields(Object value) throws IllegalAccessException {
        // Lists recurse item by item, each item followed by a comma and a space, the last one too:
        // [a, b, ].
        if (value instanceof List) {
            final StringBuilder text = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                text.append(fields(item)).append(", ");
            }
            return text.append(']').toString();
        }
        // A double[] prints only its identity through toString, so Arrays.toString gives its
        // values, as for the call's location.
        if (value instanceof double[]) {
            return Arrays.toString((double[]) value);
        }
        // null and classes outside com.crittercism fall back to String.valueOf, such as String,
        // UUID and boxed numbers.
        if (value == null || !value.getClass().getName().startsWith("com.crittercism")) {
            return String.valueOf(value);
        }
        final StringBuilder text = new StringBuilder("{");
        // Walks from the runtime class up to Object so inherited fields are included; static
        // fields are skipped as they are not per-event state.
        for (Class<?> type = value.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    // setAccessible lets private fields be read.
                    field.setAccessible(true);
                    text.append(field.getName()).append('=').append(fields(field.get(value))).append(' ');
                }
            }
        }
        return text.append('}').toString();
    }

    // --- events built as the program builds them, each with its tenant flag set ---

    static DeviceInfo device(Context context) {
        // The version a manifest gives; Robolectric's has none, and a null version cannot be read back.
        final CrittercismConfig config = new CrittercismConfig();
        config.setCustomVersionName("1.0");
        return new DeviceInfo(new AppVersion(context, config), context, "app");
    }

    static AppLoadEvent appLoad(DeviceInfo device, AppSettings settings) {
        final AppLoadEvent.AppLoadEventBuilder builder =
                new AppLoadEvent.AppLoadEventBuilder().withSession(device).withAppSettings(settings);
        builder.tenantOnly = true;
        return builder.build();
    }

    static Breadcrumb breadcrumb(DeviceInfo device, AppSettings settings) {
        final Breadcrumb.Builder builder = Breadcrumb.createWithMessage(device, settings, "tapped pay");
        // A userflow id, so the older versions that lack userflowId have a key to remove.
        builder.userflowId = UUID.randomUUID();
        builder.tenant = true;
        return builder.build();
    }

    static UserFlowEvent userFlow(DeviceInfo device, AppSettings settings, int mode) {
        // mode is the flow's type argument: the kinds list passes 1 and 0 for the two stored
        // cases.
        final Userflow flow = new Userflow("checkout", 1000L, 3, 60000L, mode, true);
        // Finished and given a failure reason, so the userFlowFailureReason key that older
        // versions drop is present.
        flow.finish(5, 1500L);
        flow.setFailureReason("card declined");
        final UserFlowEvent.UserFlowEventBuilder builder = new UserFlowEvent.UserFlowEventBuilder();
        builder.deviceInfo = device;
        builder.settings = settings;
        builder.userflow = flow;
        builder.crashId = UUID.randomUUID();
        builder.tenant = true;
        return builder.build();
    }

    /**
     * A fixed endpoint call: with an error it gets status 503 and the error status, otherwise 200
     * and no error status.
     */
    static EndpointEvent call(ErrorStatus error) {
        final EndpointEvent call = new EndpointEvent();
        call.method = "POST";
        call.url = "https://shop.test/cart";
        call.bytesSent = 12;
        call.bytesReceived = 34;
        call.statusCode = error == null ? 200 : 503;
        call.startTimeMillis = 1000L;
        call.endTimeMillis = 1250L;
        // A double[], which fields() prints through Arrays.toString.
        call.location = new double[] {52.37, 4.89};
        if (error != null) {
            call.errorStatus = error;
        }
        return call;
    }

    static NetEventRecord netEvent(DeviceInfo device, AppSettings settings) {
        final NetEventRecord.NetEventBuilder builder = new NetEventRecord.NetEventBuilder();
        builder.deviceInfo = device;
        builder.settings = settings;
        builder.request = call(null);
        builder.tenant = true;
        return builder.build();
    }

    static NetErrorRecord netError(DeviceInfo device, AppSettings settings) {
        final NetErrorRecord.NetErrorBuilder builder = new NetErrorRecord.NetErrorBuilder();
        builder.deviceInfo = device;
        builder.settings = settings;
        builder.endpointEvent = call(new ErrorStatus(503));
        builder.tenant = true;
        // The cast narrows what createEvent is declared to return.
        return (NetErrorRecord) builder.createEvent();
    }

    static Throwable failure() {
        // Has a cause, so the stored throwable includes a chained exception.
        return new IllegalStateException("boom", new IOException("disk full"));
    }

    /**
     * One thread with one frame keeps the stored thread dump small and fixed.
     */
    static Map<Thread, StackTraceElement[]> threads() {
        return Collections.singletonMap(Thread.currentThread(),
                new StackTraceElement[] {new StackTraceElement("com.shop.Cart", "pay", "Cart.java", 42)});
    }

    static CrashReport crash(DeviceInfo device, AppSettings settings) {
        final CrashReport.Builder builder = new CrashReport.Builder().withDeviceInfo(device).withSettings(settings)
                .withThrowable(failure()).withErredThread(5L).withThreads(threads()).withTimestamp(2000L);
        builder.tenant = true;
        return builder.createEvent();
    }

    /**
     * Makes the cache-dir folder used as the NDK builder's dump directory, holding one five-byte
     * file; an IOException becomes unchecked so callers need not declare it.
     */
    static File dumpDir(Context context) {
        final File dir = new File(context.getCacheDir(), "dumps");
        dir.mkdirs();
        try {
            Files.write(new File(dir, "crash.dmp").toPath(), new byte[] {1, 2, 3, 4, 5});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return dir;
    }

    static NdkCrashEvent2 ndkCrash(DeviceInfo device, AppSettings settings, Context context) {
        final NdkCrashEvent2.NdkCrashBuilder builder = new NdkCrashEvent2.NdkCrashBuilder();
        builder.dumpDirectory = dumpDir(context);
        builder.deviceInfo = device;
        builder.settings = settings;
        return builder.build();
    }

    static ExceptionEvent pluginCrash(DeviceInfo device, AppSettings settings) {
        final ExceptionEvent.ExceptionEventBuilder builder = ExceptionEvent.newBuilder().withDeviceInfo(device)
                .withSettings(settings).withThrowable(new JavaScriptException("TypeError", "x is undefined", "at f (app.js:1:2)"))
                .withErredThread(9L).withThreads(threads()).withTimestamp(3000L);
        builder.tenant = true;
        final ExceptionEvent event = builder.build();
        // handled and developmentPlatform are set on the built event itself, after build.
        event.handled = true;
        event.developmentPlatform = 2;
        return event;
    }
}
