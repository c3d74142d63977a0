package com.crittercism.internal;

import android.content.Context;
import android.net.ConnectivityManager;

import com.crittercism.app.AppSettings;

/**
 * Builds and registers every data reporter for a client, then applies the current opt-out state to
 * all of them.
 */
public final class NetworkStartRunnable implements Runnable {
  public final TenantController client;

  public NetworkStartRunnable(TenantController client) {
    this.client = client;
  }

  @Override public final void run() {
    // Without the network-state permission the manager is not looked up, so whatever the client
    // already held is passed on unchanged to the id provider and to every reporter.
    if (PermissionChecker.hasPermission(client.application, "android.permission.ACCESS_NETWORK_STATE")) {
      client.connectivityManager = (ConnectivityManager)client.application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    client.idProvider.listen(client.connectivityManager);
    client.idProvider.allowCellular = client.allowsCellularAccess;

    final AppSettings appSettings = client.settings;
    // Read once; the same value is applied to every reporter in the final loop.
    final boolean isOptedIn = !new OptOutChecker(client.application).isOptedOut();

    // Deployment lookups draw from the app-load queue, and their responses go to the handler set
    // below.
    final DataReporter deploymentFlusher = new DataReporter(client.config,
        client.dataExecutor, client.backgroundExecutor,
        client.sessionManager, client.appLoadQueue,
        new QueuedEvent.DeploymentLookupBuilder(client.appInfo),
        "DH-DEPLOYMENT",
        appSettings,
        AppSettings.DEPLOYMENT_ENABLED, AppSettings.DEPLOYMENT_DELAY, AppSettings.DEPLOYMENT_INTERVAL);
    deploymentFlusher.listener = new DeploymentHandler(appSettings, client.config, client.appLoadQueue, client);
    client.sessionTasks.add(deploymentFlusher);
    deploymentFlusher.setConnectivityManager(client.connectivityManager);
    deploymentFlusher.setCellularAllowed(client.allowsCellularAccess);

    // The auth reporter reads from the tenant queue, not a named sink, and has its own response
    // handler.
    final DataReporter authFlusher = new DataReporter(client.config,
            client.dataExecutor, client.backgroundExecutor,
            client.sessionManager, client.tenantLoadQueue,
            new AccessTokenEvent.AccessTokenRequestBuilder(client.appInfo),
            "DH-AUTH",
            appSettings,
            AppSettings.AUTH_ENABLED, AppSettings.AUTH_DELAY, AppSettings.AUTH_INTERVAL);
    authFlusher.listener = new AccessTokenResponseHandler();
    client.sessionTasks.add(authFlusher);
    authFlusher.setConnectivityManager(client.connectivityManager);
    authFlusher.setCellularAllowed(client.allowsCellularAccess);

    // Sinks are looked up by key, so each key here must match the name under which the sink was
    // registered.
    final DataReporter appLoadFlusher = new DataReporter(client.config,
            client.dataExecutor, client.backgroundExecutor,
            client.sessionManager, client.dataSinks.get("APPLOADS"),
            new TenantAppLoadRequestBuilder(client.appInfo, client.tokenCache),
            "TENANT-APPLOADS",
            appSettings,
            AppSettings.APPLOADS_ENABLED, AppSettings.APPLOADS_DELAY, AppSettings.APPLOADS_INTERVAL);
    client.sessionTasks.add(appLoadFlusher);
    appLoadFlusher.setConnectivityManager(client.connectivityManager);
    appLoadFlusher.setCellularAllowed(client.allowsCellularAccess);

    final DataReporter breadcrumbsFlusher = new DataReporter(client.config,
            client.dataExecutor, client.backgroundExecutor,
            client.sessionManager, client.dataSinks.get("BREADCRUMBS"),
            new TenantBreadcrumbRequestBuilder(client.appInfo, appSettings, client.tokenCache),
            "TENANT-BC",
            appSettings,
            AppSettings.BREADCRUMBS_ENABLED, AppSettings.BREADCRUMBS_DELAY, AppSettings.BREADCRUMBS_INTERVAL);
    client.sessionTasks.add(breadcrumbsFlusher);
    breadcrumbsFlusher.setConnectivityManager(client.connectivityManager);
    breadcrumbsFlusher.setCellularAllowed(client.allowsCellularAccess);

    final DataReporter userflowFlusher = new DataReporter(client.config,
            client.dataExecutor, client.backgroundExecutor,
            client.sessionManager, client.dataSinks.get("USERFLOWS"),
            new TenantUserFlowRequest(client.appInfo, appSettings, client.tokenCache),
            "TENANT-UF",
            appSettings,
            AppSettings.USERFLOWS_ENABLED, AppSettings.USERFLOWS_DELAY, AppSettings.USERFLOWS_INTERVAL);
    client.sessionTasks.add(userflowFlusher);
    userflowFlusher.setConnectivityManager(client.connectivityManager);
    userflowFlusher.setCellularAllowed(client.allowsCellularAccess);

    // Network events and network errors share the NET settings, so enabling, delaying or re-timing
    // one does the same to the other.
    final DataReporter netFlusher = new DataReporter(client.config,
            client.dataExecutor, client.backgroundExecutor,
            client.sessionManager, client.dataSinks.get("NET_EVENTS"),
            new NetEventProtocol(client.appInfo, appSettings, client.tokenCache),
            "TENANT-NET-EVENTS",
            appSettings, AppSettings.NET_ENABLED, AppSettings.NET_DELAY, AppSettings.NET_INTERVAL);
    client.sessionTasks.add(netFlusher);
    netFlusher.setConnectivityManager(client.connectivityManager);
    netFlusher.setCellularAllowed(client.allowsCellularAccess);

    final DataReporter netErrFlusher = new DataReporter(client.config,
            client.dataExecutor, client.backgroundExecutor,
            client.sessionManager, client.dataSinks.get("NET_ERRORS"),
            new TenantNetworkErrorRequest(client.appInfo, appSettings, client.tokenCache),
            "DH-NET-ERRORS",
            appSettings,
            AppSettings.NET_ENABLED, AppSettings.NET_DELAY, AppSettings.NET_INTERVAL);
    client.sessionTasks.add(netErrFlusher);
    netErrFlusher.setConnectivityManager(client.connectivityManager);
    netErrFlusher.setCellularAllowed(client.allowsCellularAccess);

    final DataReporter sessionFlusher = new DataReporter(client.config,
        client.dataExecutor, client.backgroundExecutor,
        client.sessionManager, client.dataSinks.get("CRASHES"),
        new CrashEventRequestBuilder(client.appInfo, appSettings, client.tokenCache),
        "TENANT-CRASH",
        appSettings,
        AppSettings.CRASH_ENABLED, AppSettings.CRASH_DELAY, AppSettings.CRASH_INTERVAL);
    client.sessionTasks.add(sessionFlusher);
    // The crash reporter is also kept on the client so other code can reach it directly.
    client.sessionFlusher = sessionFlusher;
    sessionFlusher.setConnectivityManager(client.connectivityManager);
    sessionFlusher.setCellularAllowed(client.allowsCellularAccess);

    // Plugin crashes use the crash enable and delay settings but keep a separate interval.
    final DataReporter pluginCrashFlusher = new DataReporter(client.config,
        client.dataExecutor, client.backgroundExecutor,
        client.sessionManager, client.dataSinks.get("PLUGIN_CRASHES"),
        new PluginCrashProtocol(client.appInfo, appSettings, client.tokenCache),
        "TENANT-PLUGIN-CRASH",
        appSettings,
        AppSettings.CRASH_ENABLED, AppSettings.CRASH_DELAY, AppSettings.PLUGIN_CRASH_INTERVAL);
    client.sessionTasks.add(pluginCrashFlusher);
    client.tenantSessionTask = pluginCrashFlusher;
    pluginCrashFlusher.setConnectivityManager(client.connectivityManager);
    pluginCrashFlusher.setCellularAllowed(client.allowsCellularAccess);

    // Runs after all additions so every reporter in the list, including any added before this run,
    // gets the same opt-in state.
    for (final DataReporter task : client.sessionTasks) {
      task.setOptedIn(isOptedIn);
    }
  }
}
