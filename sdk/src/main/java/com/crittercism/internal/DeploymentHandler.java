/*
 * Handles the answer to a deployment lookup and stores the endpoints it names. onResponse parses
 * the JSON body and passes it to parseDeployment. parseDeployment sets the event-proxy and auth
 * URLs on the shared EndpointConfig and in AppSettings, then onResponse stores the refresh
 * interval. A missing or invalid part calls resetDeployment, which turns auth off and may
 * hard-fail whichever of CrittercismSession or TenantController the constructor supplied. An empty
 * body goes down the same hard-fail path without parsing.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import com.crittercism.app.AppSettings;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeploymentHandler
  implements DataReporter.ResponseListener
{
  public AppSettings config;
  public EndpointConfig endpoints;
  public Repository<QueuedEvent> queue;
  /**
   * Set only by the first constructor; it is null when the handler is built with a session.
   */
  public TenantController tenant;
  /**
   * Set only by the second constructor. When it is non-null, it takes precedence over tenant on
   * every hard-fail path.
   */
  public CrittercismSession session;
  public ScheduledExecutorService executor;
  public AppSettings.BoolSetting lookupEnabledKey;
  
  public DeploymentHandler(@NonNull AppSettings settings, @NonNull EndpointConfig endpointConfig, @NonNull Repository eventQueue, @NonNull TenantController tenantController)
  {
    config = settings;
    endpoints = endpointConfig;
    queue = eventQueue;
    tenant = tenantController;
  }
  
  /**
   * The DataSender twin: a CrittercismSession stands where the TenantController is.
   */
  public DeploymentHandler(@NonNull AppSettings settings, @NonNull EndpointConfig endpointConfig, @NonNull ScheduledExecutorService scheduler, @NonNull Repository eventQueue, @NonNull AppSettings.BoolSetting lookupEnabledSetting, @NonNull CrittercismSession crittercismSession)
  {
    config = settings;
    endpoints = endpointConfig;
    executor = scheduler;
    queue = eventQueue;
    lookupEnabledKey = lookupEnabledSetting;
    session = crittercismSession;
  }
  
  /**
   * Hard-fails the session when there is one (DeviceCheck as for the tenant); false when there is none.
   */
  private boolean sessionHardFail()
  {
    // Returns false only when there is no session, so callers fall through to the tenant branch.
    // With a session it returns true whether or not DeviceCheck passed, and the tenant is never
    // touched.
    if (session == null) {
      return false;
    }
    if (DeviceCheck.check(session.application.getApplicationContext()))
    {
      Logger.debug("Failed Deployment Lookup triggering Tenant hard fail.");
      session.convertToHardFailure();
    }
    return true;
  }
  
  @Override
  public final void onResponse(HttpResponse response)
  {
    // HttpResponse built from an exception always has a null body, so failed requests land here too.
    // The tenant hard-fails only when DeviceCheck passes.
    if (response.body == null)
    {
      if (sessionHardFail()) {
        return;
      }
      if (DeviceCheck.check(tenant.application.getApplicationContext()))
      {
        Logger.debug("Failed Deployment Lookup triggering Tenant hard fail.");
        tenant.clearTenantData();
      }
      return;
    }
    try
    {
      // The body is decoded with the platform default charset.
      JSONObject json = new JSONObject(new String(response.body));
      // parseDeployment handles its own failures with resetDeployment, so the refresh interval
      // below is still stored when the endpoints are missing. When the body is not JSON at all,
      // neither step runs and the stored interval is left unchanged.
      parseDeployment(json);
      // One day, unless the response gives its own refresh interval
      config.set(AppSettings.REFRESH_INTERVAL, Long.valueOf(86400000L));
      // If the key is absent or not a number, getLong throws and the one-day value set above
      // stays. A value of 3600 stores 3600000 ms.
      long refreshSeconds = json.getLong("refresh_interval_seconds");
      config.set(AppSettings.REFRESH_INTERVAL, Long.valueOf(refreshSeconds * 1000L));
    }
    catch (JSONException ignored) {}
    Logger.debug(StringBuilderFactory.newBuilder("deployment's eventproxy: ").append(AppSettings.EVENTPROXY_URL.get(config.getStore())).toString());
    Logger.debug(new StringBuilder().append("deployment's auth: ").append(AppSettings.AUTH_URL.get(config.getStore())).toString());
  }
  
  public final void resetDeployment()
  {
    // Auth is switched off and its URL blanked in settings before the in-memory endpoint is
    // cleared, so both places agree that no auth endpoint is known.
    config.set(AppSettings.AUTH_ENABLED, Boolean.valueOf(false));
    config.set(AppSettings.AUTH_URL, "");
    // Clears the auth endpoint
    try
    {
      endpoints.authUrl = EndpointConfig.parseUrl(null);
    }
    catch (EndpointConfig.EndpointException e)
    {
      // If parseUrl rejects null, the field is cleared directly, so the old auth URL is dropped on
      // both paths.
      endpoints.authUrl = null;
    }
    if (sessionHardFail()) {
      return;
    }
    if (DeviceCheck.check(tenant.application.getApplicationContext()))
    {
      Logger.debug("Failed Deployment Lookup triggering Tenant hard fail.");
      tenant.clearTenantData();
    }
  }
  
  public final void parseDeployment(JSONObject response)
  {
    JSONObject data;
    try
    {
      // A response without a "data" object counts as a failed lookup: auth is reset and no
      // endpoint is changed.
      data = response.getJSONObject("data");
    }
    catch (JSONException e)
    {
      Logger.info("no deployment endpoints");
      resetDeployment();
      return;
    }
    try
    {
      String eventProxyUrl = data.getJSONObject("endpoints").getString("eventproxy");
      try
      {
        endpoints.tenantUrl = EndpointConfig.parseUrl(eventProxyUrl);
      }
      catch (EndpointConfig.EndpointException e)
      {
        // The old tenant URL is dropped before rethrowing, so a bad value leaves no stale endpoint
        // in place. The settings value is written only after parsing succeeds.
        endpoints.tenantUrl = null;
        throw e;
      }
      config.set(AppSettings.EVENTPROXY_URL, eventProxyUrl);
    }
    catch (EndpointConfig.EndpointException e)
    {
      Logger.info("invalid events endpoint: " + e.getMessage());
      resetDeployment();
      return;
    }
    catch (JSONException e)
    {
      // A missing "endpoints" object or "eventproxy" string ends parsing before the auth URL is
      // read.
      resetDeployment();
      return;
    }
    try
    {
      // Reached only after a valid event-proxy URL. A failure from here on resets auth but keeps
      // the new tenant URL.
      String authUrl = data.getJSONObject("urls").getString("uem_token_exchange");
      try
      {
        endpoints.authUrl = EndpointConfig.parseUrl(authUrl);
      }
      catch (EndpointConfig.EndpointException e)
      {
        endpoints.authUrl = null;
        throw e;
      }
      config.set(AppSettings.AUTH_URL, authUrl);
      // AUTH_ENABLED becomes true only after the URL has parsed and been stored.
      config.set(AppSettings.AUTH_ENABLED, Boolean.valueOf(true));
    }
    catch (EndpointConfig.EndpointException e)
    {
      Logger.info("throttling auth due to invalid auth endpoint: " + e.getMessage());
      resetDeployment();
    }
    catch (JSONException e)
    {
      Logger.info("throttling auth due to missing deployment auth endpoint");
      resetDeployment();
    }
  }
}
