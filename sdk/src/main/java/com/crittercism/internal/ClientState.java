/*
 * Holds a snapshot of the app and device (IDs, versions, carrier codes, locale, and optionally
 * display, battery, memory and storage figures) and turns it into versioned JSON and back. The
 * Builder fills it from a DeviceInfo and optional AppSettings in three tiers, each calling the one
 * before: build, then buildWithDisplay, then buildWithBattery. toJson always writes version 2.0.3,
 * and parse dispatches on the stored version so that older payloads with fewer keys still load,
 * leaving absent fields null.
 */
package com.crittercism.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.crittercism.app.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClientState {
  /**
   * Rebuilds a state from a string written by toJson or by an older writer. Each accepted version
   * reads the base keys through fromJsonBase and then only the keys that version carried: 2.0.1
   * adds username, 2.0.2 also adds appName, and 2.0.3 reads everything through fromJsonLatest.
   */
  public static ClientState parse(final String data) throws IOException {
    try {
      JSONObject root = new JSONObject(data);
      String dataVersion = root.getString("dataVersion");
      if ("2.0.0".equals(dataVersion)) {
        return fromJsonBase(root);
      }
      if ("2.0.1".equals(dataVersion)) {
        ClientState clientState = fromJsonBase(root);
        clientState.userName = root.optString("username", null);
        return clientState;
      }
      if ("2.0.2".equals(dataVersion)) {
        ClientState clientState = fromJsonBase(root);
        clientState.userName = root.optString("username", null);
        clientState.appConfigAppName = root.optString("appName", null);
        return clientState;
      }
      if ("2.0.3".equals(dataVersion)) {
        return fromJsonLatest(root);
      }
      // Any other version string, including a newer one, is rejected rather than read in part.
      throw new IOException("unsupported data version: client state " + dataVersion);
    }
    catch (JSONException e) {
      // JSON errors are rethrown as IOException with only the message, so callers handle one
      // exception type for both malformed input and unknown versions.
      throw new IOException(e.getMessage());
    }

  }

  public static String toJson(final ClientState clientState) throws IOException {
    try {
      JSONObject root = new JSONObject();
      // This version must stay the one that parse sends to fromJsonLatest, or the newer keys would
      // be ignored when the string is read back.
      root.put("dataVersion", "2.0.3");
      // org.json drops a key when put is given a null value, so null fields are absent from the
      // output. The base keys that fromJsonBase requires must therefore be non-null here for parse
      // to accept the result.
      root.put("appId", clientState.appId);
      root.put("appVersion", clientState.appVersion);
      root.put("appVersionCode", clientState.appVersionCode);
      root.put("carrier", clientState.carrier);
      root.put("deviceModel", clientState.deviceModel);
      root.put("deviceUuid", clientState.deviceUuid);
      root.put("libraryVersion", clientState.libraryVersion);
      root.put("locale", clientState.locale);
      root.put("mcc", clientState.mcc);
      root.put("mnc", clientState.mnc);
      root.put("platform", clientState.platform);
      root.put("systemName", clientState.systemName);
      root.put("systemVersion", clientState.systemVersion);
      root.put("username", clientState.userName);
      root.put("appName", clientState.appConfigAppName);

      // These keys are filled only by buildWithDisplay and buildWithBattery; after a plain build
      // they stay null and are left out.
      root.put("arch", clientState.arch);
      root.put("batteryLevel", clientState.batteryLevel);
      root.put("dpi", clientState.dpi);
      root.put("xdpi", clientState.xdpi);
      root.put("ydpi", clientState.ydpi);
      root.put("orientation", clientState.orientation);
      root.put("memTotal", clientState.memoryTotal);
      root.put("memUsage", clientState.memoryUsage);
      root.put("diskSpaceTotal", clientState.diskSpaceTotal);
      root.put("diskSpaceFree", clientState.diskSpaceFree);
      root.put("sdSpaceTotal", clientState.sdSpaceTotal);
      root.put("sdSpaceFree", clientState.sdSpaceFree);

      JSONArray activities = new JSONArray();
      for (final String activity : clientState.activities) {
        // A null entry is written as JSONObject.NULL so the array keeps each position, and
        // fromJsonLatest turns it back into null.
        if (activity == null) {
          activities.put(JSONObject.NULL);
        }
        else {
          activities.put(activity);
        }
      }
      root.put("activities", activities);
      return root.toString();
    }
    catch (JSONException e) {
      throw new IOException(e.getMessage());
    }

  }

  public String appId;

  public String appVersion;

  public int appVersionCode;

  public String carrier;

  public String deviceModel;

  public String deviceUuid;

  public String libraryVersion;

  public String locale;

  public int mcc;

  public int mnc;

  public String platform = "android";

  public String systemName;

  public String systemVersion;

  public String userName;

  public String appConfigAppName;

  public List<String> activities = new ArrayList<String>();

  public String arch;

  public Float batteryLevel;

  public Float dpi;

  public Float xdpi;

  public Float ydpi;

  public Integer orientation;

  public Long memoryTotal;

  public Long memoryUsage;

  public String diskSpaceTotal;

  public String diskSpaceFree;

  public String sdSpaceTotal;

  public String sdSpaceFree;

  /**
   * Reads the keys every version has; each one is required, so a missing or non-numeric value
   * throws JSONException. The fields added by later versions are reset, so each caller fills only
   * what its version holds.
   */
  public static ClientState fromJsonBase(final JSONObject root) throws JSONException {
    ClientState clientState = new ClientState();
    clientState.appId = root.getString("appId");
    clientState.appVersion = root.getString("appVersion");
    clientState.appVersionCode = root.getInt("appVersionCode");
    clientState.carrier = root.getString("carrier");
    clientState.deviceModel = root.getString("deviceModel");
    clientState.deviceUuid = root.getString("deviceUuid");
    clientState.libraryVersion = root.getString("libraryVersion");
    clientState.locale = root.getString("locale");
    clientState.mcc = root.getInt("mcc");
    clientState.mnc = root.getInt("mnc");
    clientState.platform = root.getString("platform");
    clientState.systemName = root.getString("systemName");
    clientState.systemVersion = root.getString("systemVersion");

    clientState.userName = null;
    clientState.appConfigAppName = null;
    clientState.activities = new ArrayList<String>();
    clientState.arch = null;
    clientState.batteryLevel = null;
    clientState.dpi = null;
    clientState.xdpi = null;
    clientState.ydpi = null;
    clientState.orientation = null;
    clientState.memoryTotal = null;
    clientState.memoryUsage = null;
    clientState.diskSpaceTotal = null;
    clientState.diskSpaceFree = null;
    clientState.sdSpaceTotal = null;
    clientState.sdSpaceFree = null;
    return clientState;
  }

  /**
   * Returns the field as a float, or null when it is missing or cannot be read as a number; a
   * double such as 0.456 narrows to the nearest float.
   */
  public static Float getFloatOrNull(final JSONObject json, final String field) {
    try {
      return (float) json.getDouble(field);
    }
    catch (JSONException e) {
      return null;
    }
  }

  /**
   * Reads a 2.0.3 payload. The base keys are required, and every later key is optional and ends as
   * null when absent, so states from a plain build still parse.
   */
  public static ClientState fromJsonLatest(final JSONObject root) throws JSONException {
    ClientState clientState = fromJsonBase(root);
    clientState.userName = root.optString("username", null);
    clientState.appConfigAppName = root.optString("appName", null);

    clientState.arch = root.optString("arch", null);
    clientState.batteryLevel = getFloatOrNull(root, "batteryLevel");
    clientState.dpi = getFloatOrNull(root, "dpi");
    clientState.xdpi = getFloatOrNull(root, "xdpi");
    clientState.ydpi = getFloatOrNull(root, "ydpi");

    // getInt and getLong throw when the key is absent; that is mapped to null instead of failing
    // the whole parse.
    Integer orientation;
    try {
      orientation = root.getInt("orientation");
    }
    catch (JSONException e) {
      orientation = null;
    }
    clientState.orientation = orientation;

    Long memTotal;
    try {
      memTotal = root.getLong("memTotal");
    }
    catch (JSONException e) {
      memTotal = null;
    }
    clientState.memoryTotal = memTotal;

    Long memUsage;
    try {
      memUsage = root.getLong("memUsage");
    }
    catch (JSONException e) {
      memUsage = null;
    }
    clientState.memoryUsage = memUsage;
    clientState.diskSpaceTotal = root.optString("diskSpaceTotal", null);
    clientState.diskSpaceFree = root.optString("diskSpaceFree", null);
    clientState.sdSpaceTotal = root.optString("sdSpaceTotal", null);
    clientState.sdSpaceFree = root.optString("sdSpaceFree", null);

    // An absent activities array gives an empty list, not null.
    JSONArray activitiesJson = root.optJSONArray("activities");
    List<String> activities = new ArrayList<String>();
    if (activitiesJson != null) {
      for (int i = 0; i < activitiesJson.length(); ++i) {
        String a = activitiesJson.getString(i);
        // A JSON null element comes back from getString in its string form, which is compared here
        // to restore a null entry.
        if (JSONObject.NULL.toString().equals(a)) {
          activities.add(null);
        }
        else {
          activities.add(a);
        }
      }
    }
    clientState.activities = activities;

    return clientState;
  }

  /**
   * Collects the inputs for a ClientState. deviceInfo must be set before any build method, since
   * each one dereferences it, while settings may stay null.
   */
  public static final class Builder {
    public DeviceInfo deviceInfo;
    public AppSettings settings;

    public final Builder withDeviceInfo(final DeviceInfo deviceInfo) {
      this.deviceInfo = deviceInfo;
      return this;
    }

    public final Builder withConfig(final AppSettings settings) {
      this.settings = settings;
      return this;
    }

    public final ClientState build() {
      ClientState clientState = new ClientState();
      // The builder never sets platform, so it keeps its default of android.
      clientState.appId = this.deviceInfo.appKey;
      AppVersion appVersion = this.deviceInfo.appVersion;
      clientState.appVersion = appVersion.version;
      clientState.appVersionCode = appVersion.versionCode;

      String carrier;
      try {
        // Any failure, such as a telephony service lookup returning null, leaves the carrier as an
        // empty string rather than aborting the build.
        final TelephonyManager phoneManager = (TelephonyManager)deviceInfo.context.getSystemService(Context.TELEPHONY_SERVICE);
        carrier = phoneManager.getNetworkOperatorName();
      }
      catch (final Exception exception) {
        carrier = "";
      }
      clientState.carrier = carrier;
      clientState.deviceModel = Build.MODEL;
      clientState.deviceUuid = this.deviceInfo.getDeviceIdString();
      clientState.libraryVersion = "24.3.0";

      // Only the language part of the locale is kept, e.g. en_US gives en; an empty language falls
      // back to en.
      String language = deviceInfo.context.getResources().getConfiguration().locale.getLanguage();
      if (language == null || language.length() == 0) {
        language = "en";
      }
      clientState.locale = language;

      int mcc;
      try {
        final TelephonyManager phoneManager = (TelephonyManager)deviceInfo.context.getSystemService(Context.TELEPHONY_SERVICE);
        final String networkOperator = phoneManager.getNetworkOperator();
        if (networkOperator != null) {
          // The operator string is the three-digit MCC followed by the MNC, so 310260 gives mcc
          // 310. A string shorter than three characters throws inside the try and yields 0.
          mcc = Integer.parseInt(networkOperator.substring(0, 3));
        }
        else {
          mcc = 0;
        }
      }
      catch (final Exception exception) {
        mcc = 0;
      }
      clientState.mcc = mcc;

      int mnc;
      try {
        final TelephonyManager phoneManager = (TelephonyManager)deviceInfo.context.getSystemService(Context.TELEPHONY_SERVICE);
        final String networkOperator = phoneManager.getNetworkOperator();
        if (networkOperator != null) {
          // The rest after the first three digits is the MNC, so 310260 gives 260 and 31026 gives
          // 26. An empty rest fails to parse and yields 0.
          mnc = Integer.parseInt(networkOperator.substring(3));
        }
        else {
          mnc = 0;
        }
      }
      catch (final Exception exception) {
        mnc = 0;
      }
      clientState.mnc = mnc;

      clientState.systemName = "Android";
      clientState.systemVersion = Build.VERSION.RELEASE;
      // Without settings, userName and appConfigAppName stay null and toJson omits them.
      if (settings != null) {
        clientState.userName = AppSettings.USERNAME.get(settings.getStore());
        clientState.appConfigAppName = AppSettings.APP_NAME.get(settings.getStore());
      }
      return clientState;
    }

    public final ClientState buildWithDisplay() {
      ClientState clientState = build();
      if (deviceInfo.currentActivity != null) {
        // This becomes a fixed one-element list, so adding to it later throws; with no current
        // activity the list stays empty.
        clientState.activities = Collections.singletonList(this.deviceInfo.currentActivity);
      }
      clientState.arch = System.getProperty("os.arch");
      // dpi holds DisplayMetrics.density, a scale relative to 160 dpi (2.0 on a 320 dpi screen),
      // while xdpi and ydpi are physical pixels per inch.
      clientState.dpi = deviceInfo.context.getResources().getDisplayMetrics().density;
      clientState.xdpi = deviceInfo.context.getResources().getDisplayMetrics().xdpi;
      clientState.ydpi = deviceInfo.context.getResources().getDisplayMetrics().ydpi;

      int orientation = deviceInfo.context.getResources().getConfiguration().orientation;
      if (orientation == Configuration.ORIENTATION_UNDEFINED) {
        // orientation undefined: derive it from the display's width and height
        final Display display = ((WindowManager)deviceInfo.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A 1080 by 1920 display is taller than wide and gives portrait; equal sides give square.
        if (display.getWidth() == display.getHeight()) {
          orientation = Configuration.ORIENTATION_SQUARE;
        }
        else if (display.getWidth() > display.getHeight()) {
          orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
          orientation = Configuration.ORIENTATION_PORTRAIT;
        }
      }
      clientState.orientation = orientation;
      return clientState;
    }

    public final ClientState buildWithBattery() {
      ClientState clientState = buildWithDisplay();

      final IntentFilter batFilter = new IntentFilter(
          Intent.ACTION_BATTERY_CHANGED);
      // Registering a null receiver for the sticky battery broadcast only returns the last battery
      // intent; no receiver stays registered.
      final Intent batteryStatus = deviceInfo.context
          .registerReceiver(null, batFilter);
      Double level = null;
      if (batteryStatus != null) {
        int rawlevel = batteryStatus.getIntExtra(
            BatteryManager.EXTRA_LEVEL, -1);
        double scale = batteryStatus.getIntExtra(
            BatteryManager.EXTRA_SCALE, -1);
        // A missing extra defaults to -1, so the level stays null unless both extras are present.
        // scale is a double so the division is not truncated, e.g. 45 of 100 gives 0.45.
        if (rawlevel >= 0 && scale > 0) {
          level = rawlevel / scale;
        }
      }
      clientState.batteryLevel = (level == null) ? null : level.floatValue();

      // This is the VM's maximum heap size, not the device's physical memory.
      clientState.memoryTotal = Runtime.getRuntime().maxMemory();

      final Debug.MemoryInfo debugMemInfo = new Debug.MemoryInfo();
      Debug.getMemoryInfo(debugMemInfo);
      // PSS values are in kilobytes; their sum is scaled to bytes, e.g. 17000 kB gives 17408000.
      clientState.memoryUsage = (long) ((debugMemInfo.dalvikPss + debugMemInfo.nativePss + debugMemInfo.otherPss) * 1024);

      String totalInternal;
      // Each storage query is guarded on its own, so one unreadable volume leaves only its own
      // field null.
      try {
        totalInternal = deviceInfo.storageStats.getTotalInternalStorage();
      }
      catch (final Exception exception) {
        totalInternal = null;
      }
      clientState.diskSpaceTotal = totalInternal;

      String availableInternal;
      try {
        availableInternal = deviceInfo.storageStats.getAvailableInternalStorage();
      }
      catch (final Exception exception) {
        availableInternal = null;
      }
      clientState.diskSpaceFree = availableInternal;

      String totalExternal;
      try {
        totalExternal = deviceInfo.storageStats.getTotalExternalStorage();
      }
      catch (final Exception exception) {
        totalExternal = null;
      }
      clientState.sdSpaceTotal = totalExternal;

      String availableExternal;
      try {
        availableExternal = deviceInfo.storageStats.getAvailableExternalStorage();
      }
      catch (final Exception exception) {
        availableExternal = null;
      }
      clientState.sdSpaceFree = availableExternal;
      return clientState;
    }
  }
}
