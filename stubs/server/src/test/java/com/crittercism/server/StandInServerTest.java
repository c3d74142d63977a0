package com.crittercism.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.crittercism.app.AppSettings;
import com.crittercism.app.CrittercismConfig;
import com.crittercism.internal.AccessTokenEvent;
import com.crittercism.internal.AccessTokenResponseHandler;
import com.crittercism.internal.AppVersion;
import com.crittercism.internal.CrittercismSession;
import com.crittercism.internal.DeploymentHandler;
import com.crittercism.internal.DeviceInfo;
import com.crittercism.internal.EndpointConfig;
import com.crittercism.internal.HttpConnector;
import com.crittercism.internal.InMemoryEventStore;
import com.crittercism.internal.QueuedEvent;
import com.crittercism.internal.Response2;
import com.crittercism.internal.TokenClaims;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stand-in answers the deployment lookup and token exchange that the SDK's builders make. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    @Test
    public void answersDeploymentLookupAndTokenExchangeAsTheSdkReadsThem() throws Exception {
        StandInServer server = new StandInServer(0, 3600L, 600L);
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            DeviceInfo deviceInfo = new DeviceInfo(new AppVersion(app, new CrittercismConfig()), app, "app");
            AppSettings settings = new AppSettings(app);
            HttpConnector connector = new HttpConnector();
            String base = "http://127.0.0.1:" + server.getPort();
            EndpointConfig endpoints = new EndpointConfig();
            endpoints.deploymentLookupUrl = new URL(base);
            CrittercismSession session = new CrittercismSession(app, null, null, settings,
                    deviceInfo, endpoints, connector, true, false, null,
                    null, null, null, null, null, null, null);

            Response2 lookup = connector.execute(new QueuedEvent.DeploymentLookupBuilder(deviceInfo)
                    .build(endpoints, List.of(new QueuedEvent(UUID.randomUUID()))));
            assertEquals(200, lookup.statusCode);
            new DeploymentHandler(settings, endpoints, null, new InMemoryEventStore<>(1),
                    AppSettings.DEPLOYMENT_LOOKUP_ENABLED, session).onResponse(lookup);
            assertEquals(new URL(base), endpoints.tenantUrl);
            assertEquals(new URL(base + StandInServer.TOKEN_PATH), endpoints.authUrl);
            assertTrue(settings.get(AppSettings.AUTH_ENABLED));
            assertEquals(600000L, (long) settings.get(AppSettings.REFRESH_INTERVAL));

            UUID tenant = UUID.randomUUID();
            JSONObject claims = new JSONObject()
                    .put("intelligence_deployment", UUID.randomUUID().toString())
                    .put("tenant", tenant.toString())
                    .put("console_instance_id", UUID.randomUUID().toString())
                    .put("org_location_group_id", "7")
                    .put("exp", System.currentTimeMillis() / 1000L + 600L);
            String refreshToken = "e30." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".x";
            Response2 exchange = connector.execute(new AccessTokenEvent.AccessTokenRequestBuilder(deviceInfo)
                    .build(endpoints, List.of(new AccessTokenEvent(TokenClaims.parse(refreshToken)))));
            assertEquals(200, exchange.statusCode);
            new AccessTokenResponseHandler(settings, session).onResponse(exchange);
            assertEquals(tenant, session.tokenManager.token.orgId);
        } finally {
            server.stop();
        }
    }
}
