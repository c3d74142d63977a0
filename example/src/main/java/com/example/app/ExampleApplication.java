package com.example.app;

import android.app.Application;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;

import java.util.Collections;

/**
 * An app that uses the SDK. The backend's base URL (e.g. "http://127.0.0.1:8080") comes from the
 * system property {@value #BACKEND_PROPERTY}; no host is written here.
 */
public class ExampleApplication extends Application {
    public static final String BACKEND_PROPERTY = "example.backend";
    public static final String APP_ID = "example-app";

    @Override
    public void onCreate() {
        super.onCreate();
        Crittercism.initialize(this, APP_ID, config());
        Crittercism.leaveBreadcrumb("example app started");
    }

    /**
     * The SDK's settings for this app: calls to its health check are not recorded, and its search
     * calls keep their query string.
     */
    public static CrittercismConfig config() {
        final String backend = System.getProperty(BACKEND_PROPERTY);
        final CrittercismConfig config = new CrittercismConfig();
        config.setEventHost(backend);
        config.setDeploymentHost(backend);
        config.setExcludedUrlPatterns(Collections.singletonList("/health"));
        config.setAllowedUrlPatterns(Collections.singletonList("/search"));
        return config;
    }
}
