/*
 * Checks the file-backed event store through an app-load store: capacity eviction, listener calls,
 * persistence across store instances, removal by name and by list, and a corrupt file skipped and
 * deleted. It also round-trips ClientState through its JSON and reads it under each older
 * dataVersion with the keys that version lacks. An unknown version and current data with keys
 * missing must both fail with IOException. The device comes from EventRoundTripTest so its version
 * name is set.
 */
package com.crittercism.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.crittercism.app.AppSettings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file event store and the client state versions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndStoresTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceInfo device = EventRoundTripTest.device(context);
    private final AppSettings settings = new AppSettings(context);

    @Test
    public void fileStoreKeepsEvictsRemovesAndSkipsCorruptFiles() throws IOException {
        final Repository<AppLoadEvent> store = AppLoadEvent.createGenericStore(context, false);
        // A one-element array so the lambda can count; each add must notify once, the evicting add
        // included, giving 11.
        final int[] heard = {0};
        store.addListener(() -> heard[0]++);
        final List<AppLoadEvent> added = new ArrayList<>();
        // the store holds 10: the 11th add drops the oldest
        for (int i = 0; i < 11; i++) {
            added.add(new AppLoadEvent.AppLoadEventBuilder().withSession(device).withAppSettings(settings).build());
            store.add(added.get(i));
        }
        assertEquals(11, heard[0]);
        assertFalse(store.isEmpty());
        // Oldest first without the first event: added[1] to added[10].
        assertEquals(names(added.subList(1, 11)), names(store.getAll()));
        // A new store on the same directory reads back the same ten.
        assertEquals(names(added.subList(1, 11)), names(AppLoadEvent.createGenericStore(context, false).getAll()));

        // Removing added[1] by name and added[2] and added[3] as a list leaves added[4] to
        // added[10], seven events.
        store.remove(added.get(1).getName());
        store.removeAll(added.subList(2, 4));
        final File corrupt = new File(((FileEventStore<?>) store).directory, "0.corrupt");
        // A truncated JSON file in the store's directory; a new store must skip it, return the
        // other seven and delete the file.
        Files.write(corrupt.toPath(), "{\"dataVersion\":".getBytes("UTF-8"));
        assertEquals(names(added.subList(4, 11)), names(AppLoadEvent.createGenericStore(context, false).getAll()));
        assertFalse(corrupt.exists());
    }

    @Test
    public void clientStateReadsItsVersions() throws Exception {
        settings.set(AppSettings.USERNAME, "ann");
        settings.set(AppSettings.APP_NAME, "shop");
        final ClientState state = new ClientState.Builder().withDeviceInfo(device).withConfig(settings).buildWithBattery();
        // A null entry among the activities, which the field comparison below must see come back.
        state.activities = Arrays.asList("Main", null);
        final String json = ClientState.toJson(state);
        final ClientState back = ClientState.parse(json);
        // Compares each public field of ClientState, so a field the JSON loses fails under its
        // name.
        for (Field field : ClientState.class.getFields()) {
            assertEquals(field.getName(), field.get(state), field.get(back));
        }

        // older data lacks the later keys: 2.0.1 adds username, 2.0.2 appName, 2.0.3 the rest
        final String[] versions = {"2.0.0", "2.0.1", "2.0.2"};
        for (int v = 0; v < versions.length; v++) {
            final JSONObject old = new JSONObject(json).put("dataVersion", versions[v]);
            // For v=0 (2.0.0) appName and username go as well, for v=1 (2.0.1) only appName, for
            // v=2 (2.0.2) neither.
            for (String key : ("arch batteryLevel dpi xdpi ydpi orientation memTotal memUsage diskSpaceTotal diskSpaceFree"
                    + " sdSpaceTotal sdSpaceFree activities" + (v < 2 ? " appName" : "") + (v < 1 ? " username" : "")).split(" ")) {
                old.remove(key);
            }
            final ClientState read = ClientState.parse(old.toString());
            assertEquals(state.deviceUuid, read.deviceUuid);
            assertEquals(versions[v], v < 1 ? null : "ann", read.userName);
            assertEquals(versions[v], v < 2 ? null : "shop", read.appConfigAppName);
            // Missing activities read back as an empty list, not null.
            assertEquals(0, read.activities.size());
        }
        final JSONObject unknown = new JSONObject(json).put("dataVersion", "2.0.4");
        assertThrows(IOException.class, () -> ClientState.parse(unknown.toString()));
        // The current version with only dataVersion present must fail.
        assertThrows(IOException.class, () -> ClientState.parse("{\"dataVersion\":\"2.0.3\"}"));
    }

    /**
     * Stores are compared by event names, the same identity remove takes.
     */
    private static List<String> names(List<? extends Identifiable> items) {
        final List<String> names = new ArrayList<>();
        for (Identifiable item : items) {
            names.add(item.getName());
        }
        return names;
    }
}
