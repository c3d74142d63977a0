package com.crittercism.internal;

import android.os.Build;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserFlowRequestBuilder extends BaseRequestBuilder {

  private EventStore<Breadcrumb> breadcrumbs;
  private AppConfig config;

  public UserFlowRequestBuilder(AppConfig appConfig, EventStore<Breadcrumb> breadcrumbs) {
    super(appConfig);
    this.config = appConfig;
    this.breadcrumbs = breadcrumbs;
  }

  @Override
  public JsonHttpRequest buildRequest(RequestParams params, List<? extends Record> records)
      throws IOException {
    URL url = new URL(params.apiBaseUrl + "/api/v1/transactions");
    try {
      JSONObject body = new JSONObject();

      JSONObject appState = new JSONObject();
      appState.put("appID", config.appId);
      appState.put("deviceID", config.getDeviceId());
      appState.put("crPlatform", "android");
      appState.put("developmentPlatform", config.developmentPlatform);
      appState.put("crVersion", "5.8.11-beta11b");
      appState.put("deviceModel", Build.MODEL);
      appState.put("osName", "Android");
      appState.put("osVersion", Build.VERSION.RELEASE);
      appState.put("carrier", config.getCarrier());
      appState.put("mobileCountryCode", config.getMobileCountryCode());
      appState.put("mobileNetworkCode", config.getMobileNetworkCode());
      appState.put("appVersion", config.versionInfo.versionName);
      appState.put("locale", config.getLocale());
      body.put("appState", appState);

      JSONArray transactions = new JSONArray();
      for (Record record : records) {
        // Every record must be a NetworkTransactionEvent; any other Record type throws
        // ClassCastException here.
        transactions.put(transactionToJson((NetworkTransactionEvent) record));
      }

      body.put("transactions", transactions);

      // Breadcrumbs, breadcrumbs object and endpoints are attached only when some transaction
      // ended outside SUCCESS, ABORTED and INTERRUPTED. Otherwise the body holds just appState and
      // transactions.
      if (hasNonSystemTransactions(records)) {
        body.put("systemBreadcrumbs", BreadcrumbJson.breadcrumbStoreToJson(breadcrumbs));
        body.put("breadcrumbs", new JSONObject());
        body.put("endpoints", new JSONArray());
      }

      JsonHttpRequest req = JsonHttpRequest.create(url, body, requestOptions);
      Log.d("created request for userflow events");
      return req;
    } catch (JSONException e) {
      // JSON failures are rethrown as IOException with the original as cause, matching the
      // declared throws clause.
      throw (IOException) new IOException(e.getMessage()).initCause(e);
    }
  }

  /**
   * An empty list gives false.
   */
  private static boolean hasNonSystemTransactions(List<? extends Record> records) {
    for (Record record : records) {
      final NetworkTransactionEvent e = (NetworkTransactionEvent) record;
      if (e.type != NetworkTransactionEvent.TransactionType.SUCCESS
          && e.type != NetworkTransactionEvent.TransactionType.ABORTED
          && e.type != NetworkTransactionEvent.TransactionType.INTERRUPTED) {
        return true;
      }
    }

    return false;
  }

  /**
   * Positional array: name, type, duration in seconds (1500 ms gives 1.5), event id or null when
   * -1, empty object, formatted start and end, foreground seconds.
   */
  public static JSONArray transactionToJson(NetworkTransactionEvent transaction) {
    JSONArray array = null;
    try {
      final int eventId = transaction.eventId;
      array =
          new JSONArray()
              .put(transaction.name)
              .put(transaction.type - 1) // we use 0 based indexing
              .put(transaction.durationMillis / 1000.0)
              .put(eventId == -1 ? JSONObject.NULL : eventId)
              .put(new JSONObject())
              .put(DateFormats.DEFAULT.format(new Date(transaction.startTime)))
              .put(DateFormats.DEFAULT.format(new Date(transaction.endTime)));

      // Foreground time is sent only from ICE_CREAM_SANDWICH on. Older devices get null so the
      // slot count stays the same.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        array.put(transaction.getForegroundTime() / 1000.0);
      } else {
        array.put(JSONObject.NULL);
      }
    } catch (JSONException e) {
    }

    return array;
  }
}
