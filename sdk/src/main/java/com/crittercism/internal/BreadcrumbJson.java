/*
 * Encodes breadcrumbs as compact JSON arrays for the user-flow upload. Each breadcrumb becomes
 * [timestamp, type - 1], with the message appended only when it is non-null, so entries have two
 * or three elements. A whole repository is encoded from getAll, keeping its order.
 */
package com.crittercism.internal;

import java.util.List;

import org.json.JSONArray;

public final class BreadcrumbJson {

  private static JSONArray breadcrumbListToJson(List<Breadcrumb> breadcrumbList) {
    JSONArray topArray = new JSONArray();
    for (Breadcrumb b : breadcrumbList) {
      topArray.put(breadcrumbToJson(b));
    }
    return topArray;
  }

  public static JSONArray breadcrumbToJson(Breadcrumb breadcrumb) {
    JSONArray topArray =
        new JSONArray().put(breadcrumb.timestamp).put(breadcrumb.breadcrumbType - 1); // we use 0 based indexing
    final Object data;
    if ((data = breadcrumb.message) != null) {
      topArray.put(data);
    }

    return topArray;
  }

  public static JSONArray breadcrumbStoreToJson(Repository<Breadcrumb> breadcrumbStore) {
    return breadcrumbListToJson(breadcrumbStore.getAll());
  }
}
