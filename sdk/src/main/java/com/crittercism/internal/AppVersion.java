/*
 * Works out the version string reported with events: the package's version name (or "1.0"),
 * replaced by a non-empty custom name from the config, then optionally suffixed with the version
 * code.
 */
package com.crittercism.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.crittercism.app.CrittercismConfig;

public final class AppVersion {
	public String version;
	public int versionCode;

	public AppVersion(final Context applicationContext, final CrittercismConfig config) {
		this.version = "1.0";
		this.versionCode = 0;
		try {
			final PackageInfo packageInfo = applicationContext.getPackageManager()
					.getPackageInfo(applicationContext.getPackageName(), 0);
			// A package without a version name keeps the default: stored events need a version.
			if (packageInfo.versionName != null) {
				this.version = packageInfo.versionName;
			}
			this.versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Keep the default version.
		}

		String customName = config.getCustomVersionName();
		if (customName != null && customName.length() > 0) {
			this.version = customName;
		}
		// Runs after the custom name, so a custom "beta" with code 41 becomes "beta-41"; a package
		// that is not found leaves the code at 0, giving "-0".
		if (config.isVersionCodeToBeIncludedInVersionString()) {
			this.version += "-" + Integer.toString(this.versionCode);
		}
	}
}
