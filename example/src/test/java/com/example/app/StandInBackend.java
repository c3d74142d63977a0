package com.example.app;

import android.Manifest;
import android.content.pm.PackageInfo;

import com.crittercism.app.AppSettings;
import com.crittercism.app.Crittercism;
import com.crittercism.server.StandInServer;

import java.net.URL;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Shadows;

/**
 * Runs the example app against the stand-in server at the address of the app's backend property
 * (surefire sets it).
 */
public abstract class StandInBackend {
    static final String BACKEND = System.getProperty(ExampleApplication.BACKEND_PROPERTY);
    static StandInServer server;

    /**
     * The example app with the network-state permission that the SDK's manifest brings. Robolectric
     * makes one for each test, but the SDK keeps the first ({@link #started}) and its settings.
     */
    public static final class App extends ExampleApplication {
        static App started;

        @Override
        public void onCreate() {
            PackageInfo info = Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
            info.requestedPermissions = new String[] {Manifest.permission.ACCESS_NETWORK_STATE};
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
            // No device agent is installed.
            Shadows.shadowOf(this).declareActionUnbindable("com.vmware.awApteligent");
            if (started == null) {
                started = this;
                // As the backend would set it: the user flow "slow" times out after 1 ms.
                new AppSettings(this).getStore().edit().putLong("userflow.timeouts.slow", 1L).commit();
            }
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(new URL(BACKEND).getPort(), 3600, 3600);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The attributes of the first received event of the type whose attribute has the value, or null. */
    static JSONObject find(String type, String key, Object value) {
        for (JSONObject event : server.receivedEvents()) {
            JSONObject attributes = event.optJSONObject("attributes");
            if (type.equals(event.optString("type")) && String.valueOf(value).equals(String.valueOf(attributes.opt(key)))) {
                return attributes;
            }
        }
        return null;
    }

    /** Sends now until that event has arrived (at most 30 s); its attributes. */
    static JSONObject received(String type, String key, Object value) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Crittercism.sendNow();
            JSONObject attributes = find(type, key, value);
            if (attributes != null) {
                return attributes;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("not received: " + type + " with " + key + " = " + value);
    }
}
