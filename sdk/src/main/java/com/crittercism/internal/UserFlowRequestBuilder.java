/*
 * Builds the JSON transaction upload for user flows. The body holds an appState object describing
 * app, device and network, and a transactions array with one compact array per Userflow. When any
 * flow's state is other than success, aborted or interrupted, it also carries the stored
 * breadcrumbs plus empty breadcrumbs and endpoints entries. Network and locale values come from a
 * fresh ClientState built from the device info. JSON errors are rethrown as IOException with the
 * original exception as cause.
 */
package com.crittercism.internal;

import android.os.Build;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserFlowRequestBuilder extends RequestBuilder {

  private Repository<Breadcrumb> breadcrumbs;
  private DeviceInfo config;

  public UserFlowRequestBuilder(DeviceInfo config, Repository<Breadcrumb> breadcrumbs) {
    super(config);
    this.config = config;
    this.breadcrumbs = breadcrumbs;
  }

  @Override
  public HttpRequest build(EndpointConfig params, List<? extends Identifiable> records)
      throws IOException {
    // String concatenation keeps any path already on baseUrl, unlike the absolute-path resolution
    // the other builders use.
    URL url = new URL(params.baseUrl + "/api/v1/transactions");
    try {
      JSONObject body = new JSONObject();

      JSONObject appState = new JSONObject();
      final ClientState state = new ClientState.Builder().withDeviceInfo(config).build();
      appState.put("appID", config.appKey);
      appState.put("deviceID", config.getDeviceIdString());
      appState.put("crPlatform", "android");
      appState.put("developmentPlatform", config.platform);
      appState.put("crVersion", "5.8.11-beta11b");
      appState.put("deviceModel", Build.MODEL);
      appState.put("osName", "Android");
      appState.put("osVersion", Build.VERSION.RELEASE);
      appState.put("carrier", state.carrier);
      appState.put("mobileCountryCode", state.mcc);
      appState.put("mobileNetworkCode", state.mnc);
      appState.put("appVersion", config.appVersion.version);
      appState.put("locale", state.locale);
      body.put("appState", appState);

      JSONArray transactions = new JSONArray();
      for (Identifiable record : records) {
        // Every record must be a Userflow; any other Record type throws
        // ClassCastException here.
        transactions.put(transactionToJson((Userflow) record));
      }

      body.put("transactions", transactions);

      // One such flow is enough to attach the whole breadcrumb repository, whatever states the
      // other records have.
      if (hasNonSystemTransactions(records)) {
        body.put("systemBreadcrumbs", BreadcrumbJson.breadcrumbStoreToJson(breadcrumbs));
        body.put("breadcrumbs", new JSONObject());
        body.put("endpoints", new JSONArray());
      }

      HttpRequest req = HttpRequest.create(url, body, headers);
      Logger.debug("created request for userflow events");
      return req;
    } catch (JSONException e) {
      throw (IOException) new IOException(e.getMessage()).initCause(e);
    }
  }

  /**
   * Returns true at the first record whose state is outside the three listed types; an empty list
   * gives false. Each record is cast to Userflow.
   */
  private static boolean hasNonSystemTransactions(List<? extends Identifiable> records) {
    for (Identifiable record : records) {
      final Userflow e = (Userflow) record;
      if (e.state != Userflow.TransactionType.SUCCESS
          && e.state != Userflow.TransactionType.ABORTED
          && e.state != Userflow.TransactionType.INTERRUPTED) {
        return true;
      }
    }

    return false;
  }

  /**
   * Element order is name, state - 1, duration in seconds, counter or null when it is -1, an empty
   * object, ISO start, ISO end, then active seconds or null. For example, a start of 1000 ms and
   * an end of 3500 ms give a duration of 2.5.
   */
  public static JSONArray transactionToJson(Userflow transaction) {
    JSONArray array = null;
    try {
      final int eventId = transaction.counter;
      array =
          new JSONArray()
              .put(transaction.name)
              .put(transaction.state - 1) // we use 0 based indexing
              .put((transaction.endTime - transaction.startTime) / 1000.0)
              .put(eventId == -1 ? JSONObject.NULL : eventId)
              .put(new JSONObject())
              .put(IsoClock.formatIso(new Date(transaction.startTime)))
              .put(IsoClock.formatIso(new Date(transaction.endTime)));

      // Active time is sent only on API 14 and above. Older devices get null in that slot, so the
      // array keeps eight elements.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        array.put(transaction.computeActiveTime() / 1000.0);
      } else {
        array.put(JSONObject.NULL);
      }
    } catch (JSONException e) {
    }

    return array;
  }
}
