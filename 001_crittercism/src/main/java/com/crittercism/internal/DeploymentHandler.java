package com.crittercism.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import com.crittercism.app.AppSettings;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a deployment lookup response: stores the event proxy and auth endpoints in both
 * EndpointConfig and AppSettings, and calls resetDeployment when any of them is missing or
 * invalid.
 */
public final class DeploymentHandler
  implements DataReporter.ResponseListener
{
  public AppSettings config;
  public EndpointConfig endpoints;
  public Repository<QueuedEvent> queue;
  public TenantController tenant;
  public CrittercismSession session;
  public ScheduledExecutorService executor;
  public AppSettings.BoolSetting lookupEnabledKey;
  
  public DeploymentHandler(@NonNull AppSettings paramAppSettings, @NonNull EndpointConfig paramEndpointConfig, @NonNull Repository paramEventQueue, @NonNull TenantController paramTenantController)
  {
    config = paramAppSettings;
    endpoints = paramEndpointConfig;
    queue = paramEventQueue;
    tenant = paramTenantController;
  }
  
  /**
   * The DataSender twin: a CrittercismSession stands where the TenantController is.
   */
  public DeploymentHandler(@NonNull AppSettings paramAppSettings, @NonNull EndpointConfig paramEndpointConfig, @NonNull ScheduledExecutorService paramScheduledExecutorService, @NonNull Repository paramRepository, @NonNull AppSettings.BoolSetting paramBoolSetting, @NonNull CrittercismSession paramCrittercismSession)
  {
    config = paramAppSettings;
    endpoints = paramEndpointConfig;
    executor = paramScheduledExecutorService;
    queue = paramRepository;
    lookupEnabledKey = paramBoolSetting;
    session = paramCrittercismSession;
  }
  
  /**
   * Hard-fails the session when there is one (DeviceCheck as for the tenant); false when there is none.
   */
  private boolean sessionHardFail()
  {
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
  public final void onResponse(HttpResponse paramResponse)
  {
    // HttpResponse built from an exception always has a null body, so failed requests land here too.
    // The tenant hard-fails only when DeviceCheck passes.
    if (paramResponse.body == null)
    {
      if (sessionHardFail()) {
        return;
      }
      TenantController localTenantController = tenant;
      if (DeviceCheck.check(((Context)localTenantController.application).getApplicationContext()))
      {
        Logger.debug("Failed Deployment Lookup triggering Tenant hard fail.");
        localTenantController.clearTenantData();
      }
      return;
    }
    try
    {
      // If the body is not a JSON object, the parse and the refresh update are both skipped and
      // the stored settings stay as they were.
      JSONObject localJSONObject = new JSONObject(new String(paramResponse.body));
      parseDeployment(localJSONObject);
      // One day, unless the response gives its own refresh interval
      config.set(AppSettings.REFRESH_INTERVAL, Long.valueOf(86400000L));
      // getLong throws when the key is absent, which leaves the one-day default in place. Seconds
      // become milliseconds, e.g. 3600 gives 3,600,000.
      long l = localJSONObject.getLong("refresh_interval_seconds");
      config.set(AppSettings.REFRESH_INTERVAL, Long.valueOf(l * 1000L));
    }
    catch (JSONException localJSONException) {}
    Logger.debug(StringBuilderFactory.newBuilder("deployment's eventproxy: ").append((String)AppSettings.EVENTPROXY_URL.get(config.getStore())).toString());
    Logger.debug(new StringBuilder().append("deployment's auth: ").append((String)AppSettings.AUTH_URL.get(config.getStore())).toString());
  }
  
  /**
   * Turns auth off and clears its URL. The event proxy endpoint is left as it is.
   */
  public final void resetDeployment()
  {
    config.set(AppSettings.AUTH_ENABLED, Boolean.valueOf(false));
    config.set(AppSettings.AUTH_URL, "");
    // Clears the auth endpoint
    try
    {
      endpoints.authUrl = EndpointConfig.parseUrl(null);
    }
    catch (EndpointConfig.EndpointException localEndpointException)
    {
      // The auth endpoint ends up null even when parseUrl rejects null.
      endpoints.authUrl = null;
    }
    if (sessionHardFail()) {
      return;
    }
    TenantController localTenantController = tenant;
    if (DeviceCheck.check(((Context)localTenantController.application).getApplicationContext()))
    {
      Logger.debug("Failed Deployment Lookup triggering Tenant hard fail.");
      localTenantController.clearTenantData();
    }
  }
  
  /**
   * Reads data, then endpoints.eventproxy, then urls.uem_token_exchange. A failure at the event
   * proxy step returns before auth is read.
   */
  public final void parseDeployment(JSONObject paramJSONObject)
  {
    JSONObject localJSONObject;
    try
    {
      localJSONObject = paramJSONObject.getJSONObject("data");
    }
    catch (JSONException localJSONException1)
    {
      Logger.info("no deployment endpoints");
      resetDeployment();
      return;
    }
    try
    {
      String str2 = localJSONObject.getJSONObject("endpoints").getString("eventproxy");
      try
      {
        endpoints.tenantUrl = EndpointConfig.parseUrl(str2);
      }
      catch (EndpointConfig.EndpointException localEndpointException1)
      {
        // Cleared before rethrowing so that a rejected URL does not leave the previous endpoint in
        // use.
        endpoints.tenantUrl = null;
        throw localEndpointException1;
      }
      // AppSettings is updated only after the URL has parsed.
      config.set(AppSettings.EVENTPROXY_URL, str2);
    }
    catch (EndpointConfig.EndpointException localEndpointException2)
    {
      Logger.info("invalid events endpoint: " + localEndpointException2.getMessage());
      resetDeployment();
      return;
    }
    catch (JSONException localJSONException2)
    {
      resetDeployment();
      return;
    }
    try
    {
      String str1 = localJSONObject.getJSONObject("urls").getString("uem_token_exchange");
      try
      {
        endpoints.authUrl = EndpointConfig.parseUrl(str1);
      }
      catch (EndpointConfig.EndpointException localEndpointException3)
      {
        endpoints.authUrl = null;
        throw localEndpointException3;
      }
      config.set(AppSettings.AUTH_URL, str1);
      // Auth is enabled only once its URL has parsed and been stored.
      config.set(AppSettings.AUTH_ENABLED, Boolean.valueOf(true));
    }
    catch (EndpointConfig.EndpointException localEndpointException4)
    {
      Logger.info("throttling auth due to invalid auth endpoint: " + localEndpointException4.getMessage());
      resetDeployment();
    }
    catch (JSONException localJSONException3)
    {
      Logger.info("throttling auth due to missing deployment auth endpoint");
      resetDeployment();
    }
  }
}
