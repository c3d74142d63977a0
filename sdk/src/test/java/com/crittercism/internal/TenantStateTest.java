/*
 * Starts an Agent in caching mode and drives its tenant state by handing answers to where the
 * program receives them: the DH-DEPLOYMENT and DH-AUTH reporters' listeners and the set-up
 * ApteligentService. authenticate feeds a deployment answer naming a loopback event proxy and an
 * exchange answer with a fresh access token, then asserts AUTHENTICATED. The tests then check that
 * malformed or expired tokens and a tenant reset clear the tenant data, that an expired refresh
 * token is only dropped, and that telemetry gets the token and proxy host. AuthStateManager's
 * state and TelemetrySDK are static, so the tests share them.
 */
package com.crittercism.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.crittercism.app.Agent;
import com.crittercism.app.AppSettings;
import com.crittercism.app.CrittercismConfig;
import com.crittercism.internal.AuthStateManager.AuthState;
import com.crittercism.tenant.gate.ApteligentService;
import com.vmware.awapteligentbridge.IApteligentService.StatusCode;
import com.vmware.ws1.telemetrysdk.TelemetrySDK;

import java.util.Collections;
import java.util.UUID;

import kotlinx.serialization.json.JsonPrimitive;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tenant state rules, through a started Agent: the token answers enter where the program hands
 * them on (the agent-side calls into ApteligentService, the DH reporters' response listeners).
 * Methods run in name order: the telemetry bridge binds to the first tenant of the process.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TenantStateTest {
    /**
     * Loopback port 1; only its host is read back, as event_proxy_host.
     */
    private static final String PROXY = "http://127.0.0.1:1";
    /**
     * A random org id, fixed for the class and placed in every access token.
     */
    private static final String ORG = UUID.randomUUID().toString();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ApteligentService service = Robolectric.setupService(ApteligentService.class);

    /**
     * An unsigned JWT: base64url header with alg none, base64url claims, and an empty signature
     * after the final dot.
     */
    private static String jwt(JSONObject claims) {
        // URL-safe, without padding or line breaks, the form JWT segments use.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(), flags) + ".";
    }

    private static String accessToken(long secondsLeft) throws Exception {
        // exp is in seconds: now plus secondsLeft, so -60 gives a token that expired a minute ago.
        return jwt(new JSONObject().put("vmware.org_id", ORG)
                .put("exp", System.currentTimeMillis() / 1000L + secondsLeft));
    }

    /** A started Agent in caching mode, its tenant reporters built. */
    private Agent start() throws Exception {
        CrittercismConfig config = new CrittercismConfig();
        config.setCachingModeEnabled(true);
        Agent agent = new Agent(context, "app", config);
        // get() blocks until this empty task has run on dataExecutor; the tests take that as the
        // start's queued work being done.
        agent.dataExecutor.submit(() -> { }).get();
        return agent;
    }

    private static DataReporter reporter(Agent agent, String name) {
        // Fails the test with the reporter name when none matches.
        for (DataReporter reporter : agent.tenant.reporters) {
            if (reporter.reporterName.equals(name)) {
                return reporter;
            }
        }
        throw new AssertionError(name);
    }

    private static void exchange(Agent agent, String accessToken) throws Exception {
        // A 200 answer whose body holds the token under access_token, as the token exchange
        // replies.
        reporter(agent, "DH-AUTH").listener.onResponse(new HttpResponse(200,
                new JSONObject().put("access_token", accessToken).toString().getBytes()));
    }

    /** The deployment lookup's and the token exchange's answers; then the tenant is authenticated. */
    private static String authenticate(Agent agent) throws Exception {
        // data.endpoints.eventproxy gives the event proxy; data.urls.uem_token_exchange gives the
        // exchange URL, here on the same host.
        JSONObject data = new JSONObject()
                .put("endpoints", new JSONObject().put("eventproxy", PROXY))
                .put("urls", new JSONObject().put("uem_token_exchange", PROXY + "/auth/token"));
        reporter(agent, "DH-DEPLOYMENT").listener.onResponse(
                new HttpResponse(200, new JSONObject().put("data", data).toString().getBytes()));
        String token = accessToken(3600L);
        exchange(agent, token);
        // Waits for work the two answers queued before checking the state.
        agent.dataExecutor.submit(() -> { }).get();
        assertEquals(AuthState.AUTHENTICATED, AuthStateManager.getState());
        // Breadcrumb tracking is on once authenticated; assertCleared expects it off again.
        assertTrue(agent.settings.get(AppSettings.shouldTrackBreadcrumbs));
        return token;
    }

    private static void assertCleared(Agent agent) {
        assertNull(agent.tenant.tokenCache.getToken());
        assertFalse(agent.settings.get(AppSettings.shouldTrackBreadcrumbs));
        assertFalse(agent.settings.get(AppSettings.crashesEnabled));
        assertFalse(TelemetrySDK.isRunning());
    }

    private static String pull(String attribute) {
        // Attributes come back as kotlinx JsonPrimitive values, and getContent gives their raw
        // string.
        return ((JsonPrimitive) TelemetrySDK.pullAttribute(attribute).value).getContent();
    }

    @Test
    public void a_telemetryReceivesTheAccessTokenAndTheProxyHost() throws Exception {
        Agent agent = start();
        String token = authenticate(agent);

        assertTrue(TelemetrySDK.isRunning());
        assertEquals(token, pull("access_JWT"));
        // Only the host of PROXY reaches telemetry, without scheme or port.
        assertEquals("127.0.0.1", pull("event_proxy_host"));
        assertEquals("false", pull("is_in_unauth_mode"));
    }

    @Test
    public void b_malformedOrExpiredTokenClearsTheTenantData() throws Exception {
        Agent agent = start();
        authenticate(agent);
        // The call returns true even though the text is not a JWT, and the tenant is still
        // cleared.
        assertTrue(service.setAirwatchCredentialsToken("not a token", StatusCode.SUCCESS));
        assertCleared(agent);

        // Re-authenticates before each case, so each one starts from a full tenant state.
        authenticate(agent);
        exchange(agent, "not a token");
        assertCleared(agent);

        authenticate(agent);
        exchange(agent, accessToken(-60L));
        assertCleared(agent);
    }

    @Test
    public void c_expiredRefreshTokenIsOnlyDropped() throws Exception {
        Agent agent = start();
        authenticate(agent);
        // A refresh token with the tenant claims, expired a minute ago.
        String expired = jwt(new JSONObject()
                .put("intelligence_deployment", UUID.randomUUID().toString())
                .put("tenant", ORG)
                .put("console_instance_id", UUID.randomUUID().toString())
                .put("org_location_group_id", "1")
                .put("exp", System.currentTimeMillis() / 1000L - 60L));
        service.setAirwatchCredentialsToken(expired, StatusCode.SUCCESS);

        // Only the refresh token is dropped: the cache still holds a token, and nothing is queued
        // to fetch a new access token.
        assertNotNull(agent.tenant.tokenCache.getToken());
        assertTrue(agent.tenant.accessTokenQueue.getAll().isEmpty());
    }

    @Test
    public void d_resetTenantModeReturnsToCachingOrTokenRetrieval() throws Exception {
        Agent agent = start();
        authenticate(agent);
        // The reset returns false, and with caching mode on it goes back to CACHING.
        assertFalse(service.setAirwatchCredentialsToken(null, StatusCode.RESET_TENANT_MODE));

        assertEquals(AuthState.CACHING, AuthStateManager.getState());
        assertCleared(agent);

        // with caching mode off, the same reset waits for a new token instead
        agent.tenant.crittercismConfig.setCachingModeEnabled(false);
        authenticate(agent);
        service.setAirwatchCredentialsToken(null, StatusCode.RESET_TENANT_MODE);
        assertEquals(AuthState.TOKEN_RETRIEVAL, AuthStateManager.getState());
    }

    @Test
    public void e_deploymentLookupWithoutAnEventBuildsNoRequest() throws Exception {
        // A deployment lookup built from an empty event list yields null instead of a request.
        assertNull(new QueuedEvent.DeploymentLookupBuilder(EventRoundTripTest.device(context))
                .build(new EndpointConfig(), Collections.emptyList()));
    }
}
