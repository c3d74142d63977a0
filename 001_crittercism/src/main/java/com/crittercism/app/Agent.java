package com.crittercism.app;

import android.content.Context;

import com.crittercism.internal.AppVersion;
import com.crittercism.internal.DeviceInfo;

/**
 * The running SDK, created by {@link Crittercism#initialize}. It builds the core objects in the
 * order the code needs: the app version, the device info (with its device id store and session
 * settings), then the settings.
 */
public final class Agent {
    public final Context context;
    public final String appId;
    public final CrittercismConfig config;
    public final AppVersion appVersion;
    public final DeviceInfo deviceInfo;
    public final AppSettings settings;

    public Agent(final Context context, final String appId, final CrittercismConfig config) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.config = config;
        this.appVersion = new AppVersion(this.context, config);
        this.deviceInfo = new DeviceInfo(appVersion, this.context, appId);
        this.settings = new AppSettings(this.context);
    }
}
