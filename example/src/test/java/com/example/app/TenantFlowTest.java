package com.example.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.crittercism.server.StandInServer;
import com.crittercism.tenant.gate.ApteligentService;
import com.vmware.awapteligentbridge.AgentService;
import com.vmware.awapteligentbridge.AgentSettings;

import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/**
 * Tenant mode end to end: the agent-side stand-in hands the SDK a refresh token; the SDK looks up
 * the deployment and exchanges the token at the stand-in server, then uploads the events it held
 * while caching to the tenant path with the access token. The test is the app here: it starts the
 * SDK in caching mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TenantFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInServer server = new StandInServer(0, 3600L, 86400L);

    public TenantFlowTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The device as the agent leaves it: enrolled, its service and the SDK's bound in the app's package. */
    private void enrollAgent(String tenant) {
        app.getSharedPreferences(AgentSettings.PREFS_NAME, 0).edit()
                .putString(AgentSettings.DEPLOYMENT_ID, UUID.randomUUID().toString())
                .putString(AgentSettings.TENANT_ID, tenant)
                .putString(AgentSettings.CONSOLE_INSTANCE_ID, UUID.randomUUID().toString())
                .putString(AgentSettings.ORG_LOCATION_GROUP_ID, "42")
                .commit();
        // The SDK manifest's permission, as the app's merged manifest has it.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = new String[] {Manifest.permission.ACCESS_NETWORK_STATE};
        ShadowApplication shadow = Shadows.shadowOf(app);
        shadow.setBindServiceCallsOnServiceConnectedDirectly(true);
        Intent agent = new Intent("com.vmware.awApteligent").setPackage(app.getPackageName());
        shadow.setComponentNameAndServiceForBindServiceForIntent(agent, new ComponentName(app, AgentService.class),
                Robolectric.setupService(AgentService.class).onBind(agent));
        Intent client = new Intent(AgentService.CLIENT_ACTION).setPackage(app.getPackageName());
        shadow.setComponentNameAndServiceForBindServiceForIntent(client,
                new ComponentName(app, ApteligentService.class),
                Robolectric.setupService(ApteligentService.class).onBind(client));
    }

    @Test
    public void refreshTokenFromTheAgentLeadsToTenantUploadsOfTheHeldEvents() throws Exception {
        server.start();
        String tenant = UUID.randomUUID().toString();
        enrollAgent(tenant);
        String backend = "http://127.0.0.1:" + server.getPort();
        CrittercismConfig config = new CrittercismConfig();
        config.setEventHost(backend);
        config.setDeploymentHost(backend);
        config.setCachingModeEnabled(true);

        Crittercism.initialize(app, "tenant-app", config);
        Crittercism.leaveBreadcrumb("held breadcrumb");
        Crittercism.beginUserFlow("checkout");
        Crittercism.endUserFlow("checkout");
        Crittercism.logNetworkRequest("GET", new URL("http://shop.test/cart"), 12L, 100L, 10L, 200, null);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("held crash");
        });
        crashing.start();
        crashing.join();

        // The caching timer asks the agent for a token on its second tick, 30 s after the start.
        List<String> held = List.of("appload", "custom_event", "user_flow", "net_event", "crash_android");
        Set<String> names = new HashSet<>();
        Set<String> types = new HashSet<>();
        long deadline = System.currentTimeMillis() + 60000L;
        while (!types.containsAll(held) && System.currentTimeMillis() < deadline) {
            Thread.sleep(500L);
            for (JSONObject event : server.receivedEvents()) {
                if (event.getString("path").equals(StandInServer.EVENTS_TENANT)) {
                    assertEquals(tenant, event.getString("org_id"));
                    types.add(event.getString("type"));
                    names.add(event.getJSONObject("attributes").optString("name"));
                }
            }
        }
        assertTrue(types.toString(), types.containsAll(held));
        assertTrue(names.contains("held breadcrumb"));
    }
}
