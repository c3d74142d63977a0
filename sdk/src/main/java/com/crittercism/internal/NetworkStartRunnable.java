/*
 * Runs once to wire up a TenantController's reporting. It picks up the connectivity manager when
 * permitted and starts the network monitor. It then builds one DataReporter per data stream:
 * deployment lookups, auth tokens, app loads, breadcrumbs, user flows, network events and errors,
 * crashes and plugin crashes. Each reporter pairs a queue or named sink with a request builder and
 * with three settings keys for enabling, send interval and last send time. Each is added to
 * client.reporters and given the same connectivity manager and cellular flag. Opt-out state is
 * read once and pushed to every listed reporter at the end.
 */
package com.crittercism.internal;

import android.content.Context;
import android.net.ConnectivityManager;

import com.crittercism.app.AppSettings;

public final class NetworkStartRunnable implements Runnable {
  public final TenantController client;

  public NetworkStartRunnable(TenantController client) {
    this.client = client;
  }

  @Override public final void run() {
    // Without the network-state permission the manager is not looked up, so whatever the client
    // already held is passed on unchanged to the network monitor and to every reporter.
    if (PermissionChecker.hasPermission(client.application, "android.permission.ACCESS_NETWORK_STATE")) {
      // This lookup replaces any manager the client already held.
      client.connectivityManager = (ConnectivityManager)client.application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // The monitor and every reporter below share this one manager and the client's cellular
    // setting.
    client.networkMonitor.listen(client.connectivityManager);
    client.networkMonitor.allowCellular = client.allowsCellularAccess;

    final AppSettings appSettings = client.settings;
    // Opt-out is checked once here; the value is applied only after all reporters are listed, in
    // the loop at the end.
    final boolean isOptedIn = !new OptOutChecker(client.application).isOptedOut();

    // Deployment lookups draw from the deployment lookup queue, and their responses go to the handler set
    // below.
    final DataReporter deploymentFlusher = new DataReporter(client.config,
        client.dataExecutor, client.backgroundExecutor,
        client.httpConnector, client.deploymentLookupQueue,
        new QueuedEvent.DeploymentLookupBuilder(client.deviceInfo),
        "DH-DEPLOYMENT",
        appSettings,
        AppSettings.DEPLOYMENT_ENABLED, AppSettings.DEPLOYMENT_SEND_INTERVAL, AppSettings.DEPLOYMENT_LAST_SEND);
    // DeploymentHandler gets the same settings, config and lookup queue as the reporter, plus the
    // client itself.
    deploymentFlusher.listener = new DeploymentHandler(appSettings, client.config, client.deploymentLookupQueue, client);
    client.reporters.add(deploymentFlusher);
    deploymentFlusher.setConnectivityManager(client.connectivityManager);
    deploymentFlusher.setCellularAllowed(client.allowsCellularAccess);

    // The auth reporter reads from the access token queue, not a named sink, and has its own response
    // handler.
    final DataReporter authFlusher = new DataReporter(client.config,
            client.dataExecutor, client.backgroundExecutor,
            client.httpConnector, client.accessTokenQueue,
            new AccessTokenEvent.AccessTokenRequestBuilder(client.deviceInfo),
            "DH-AUTH",
            appSettings,
            AppSettings.AUTH_ENABLED, AppSettings.AUTH_SEND_INTERVAL, AppSettings.AUTH_LAST_SEND);
    // AccessTokenResponseHandler is built without arguments, unlike the deployment handler.
    authFlusher.listener = new AccessTokenResponseHandler();
    client.reporters.add(authFlusher);
    authFlusher.setConnectivityManager(client.connectivityManager);
    authFlusher.setCellularAllowed(client.allowsCellularAccess);

    // From here on, each reporter reads from client.dataSinks by name, and each request builder
    // shares client.tokenCache.
    final DataReporter appLoadFlusher = new DataReporter(client.config,
            client.dataExecutor, client.backgroundExecutor,
            client.httpConnector, client.dataSinks.get("APPLOADS"),
            new TenantAppLoadRequestBuilder(client.deviceInfo, client.tokenCache),
            "TENANT-APPLOADS",
            appSettings,
            AppSettings.APPLOADS_ENABLED, AppSettings.APPLOADS_SEND_INTERVAL, AppSettings.APPLOADS_LAST_SEND);
    // Unlike the two reporters above, the tenant reporters get no listener here.
    client.reporters.add(appLoadFlusher);
    appLoadFlusher.setConnectivityManager(client.connectivityManager);
    appLoadFlusher.setCellularAllowed(client.allowsCellularAccess);

    // Breadcrumbs, user flows, network events, network errors and both crash reporters also pass
    // appSettings to their request builders; the app-load builder gets only device info and the
    // token cache.
    final DataReporter breadcrumbsFlusher = new DataReporter(client.config,
            client.dataExecutor, client.backgroundExecutor,
            client.httpConnector, client.dataSinks.get("BREADCRUMBS"),
            new TenantBreadcrumbRequestBuilder(client.deviceInfo, appSettings, client.tokenCache),
            "TENANT-BC",
            appSettings,
            AppSettings.BREADCRUMBS_ENABLED, AppSettings.BREADCRUMBS_SEND_INTERVAL, AppSettings.BREADCRUMBS_LAST_SEND);
    client.reporters.add(breadcrumbsFlusher);
    breadcrumbsFlusher.setConnectivityManager(client.connectivityManager);
    breadcrumbsFlusher.setCellularAllowed(client.allowsCellularAccess);

    final DataReporter userflowFlusher = new DataReporter(client.config,
            client.dataExecutor, client.backgroundExecutor,
            client.httpConnector, client.dataSinks.get("USERFLOWS"),
            new TenantUserFlowRequest(client.deviceInfo, appSettings, client.tokenCache),
            "TENANT-UF",
            appSettings,
            AppSettings.USERFLOWS_ENABLED, AppSettings.USERFLOWS_SEND_INTERVAL, AppSettings.USERFLOWS_LAST_SEND);
    client.reporters.add(userflowFlusher);
    userflowFlusher.setConnectivityManager(client.connectivityManager);
    userflowFlusher.setCellularAllowed(client.allowsCellularAccess);

    // Network events and network errors use the same three NET keys, so they share one enable
    // switch, one send interval and one last-send time.
    final DataReporter netFlusher = new DataReporter(client.config,
            client.dataExecutor, client.backgroundExecutor,
            client.httpConnector, client.dataSinks.get("NET_EVENTS"),
            new NetEventProtocol(client.deviceInfo, appSettings, client.tokenCache),
            "TENANT-NET-EVENTS",
            appSettings, AppSettings.NET_ENABLED, AppSettings.NET_SEND_INTERVAL, AppSettings.NET_LAST_SEND);
    client.reporters.add(netFlusher);
    netFlusher.setConnectivityManager(client.connectivityManager);
    netFlusher.setCellularAllowed(client.allowsCellularAccess);

    final DataReporter netErrFlusher = new DataReporter(client.config,
            client.dataExecutor, client.backgroundExecutor,
            client.httpConnector, client.dataSinks.get("NET_ERRORS"),
            new TenantNetworkErrorRequest(client.deviceInfo, appSettings, client.tokenCache),
            "DH-NET-ERRORS",
            appSettings,
            AppSettings.NET_ENABLED, AppSettings.NET_SEND_INTERVAL, AppSettings.NET_LAST_SEND);
    client.reporters.add(netErrFlusher);
    netErrFlusher.setConnectivityManager(client.connectivityManager);
    netErrFlusher.setCellularAllowed(client.allowsCellularAccess);

    final DataReporter sessionFlusher = new DataReporter(client.config,
        client.dataExecutor, client.backgroundExecutor,
        client.httpConnector, client.dataSinks.get("CRASHES"),
        new CrashEventRequestBuilder(client.deviceInfo, appSettings, client.tokenCache),
        "TENANT-CRASH",
        appSettings,
        AppSettings.CRASH_ENABLED, AppSettings.CRASH_SEND_INTERVAL, AppSettings.CRASH_LAST_SEND);
    client.reporters.add(sessionFlusher);
    // The crash reporter is also kept in client.crashFlusher, and the plugin one below in
    // client.pluginCrashFlusher, as well as being in the reporters list.
    client.crashFlusher = sessionFlusher;
    sessionFlusher.setConnectivityManager(client.connectivityManager);
    sessionFlusher.setCellularAllowed(client.allowsCellularAccess);

    // Plugin crashes use the crash enable and send interval settings but keep their own last send.
    final DataReporter pluginCrashFlusher = new DataReporter(client.config,
        client.dataExecutor, client.backgroundExecutor,
        client.httpConnector, client.dataSinks.get("PLUGIN_CRASHES"),
        new PluginCrashProtocol(client.deviceInfo, appSettings, client.tokenCache),
        "TENANT-PLUGIN-CRASH",
        appSettings,
        AppSettings.CRASH_ENABLED, AppSettings.CRASH_SEND_INTERVAL, AppSettings.PLUGIN_CRASH_LAST_SEND);
    client.reporters.add(pluginCrashFlusher);
    client.pluginCrashFlusher = pluginCrashFlusher;
    pluginCrashFlusher.setConnectivityManager(client.connectivityManager);
    pluginCrashFlusher.setCellularAllowed(client.allowsCellularAccess);

    // Runs over the whole reporters list, so any reporter the client held before this run also
    // gets the current opt-in state.
    for (final DataReporter task : client.reporters) {
      task.setOptedIn(isOptedIn);
    }
  }
}
