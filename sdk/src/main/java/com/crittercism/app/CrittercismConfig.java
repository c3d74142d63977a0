package com.crittercism.app;

import java.util.LinkedList;
import java.util.List;

/**
 * Settings the app hands to {@link Crittercism#initialize}. No service host is built in: the app
 * sets the event host and the deployment lookup host.
 */
public class CrittercismConfig {
    private String customVersionName = null;
    private boolean versionCodeToBeIncludedInVersionString = false;
    private boolean allowsCellularAccess = true;
    private boolean tenantRegionAllowed = true;
    private boolean cachingModeEnabled = false;
    private boolean enabled = true;
    private String eventHost = null;
    private String deploymentHost = null;
    private List<String> excludedUrlPatterns = new LinkedList<>();
    private List<String> allowedUrlPatterns = new LinkedList<>();

    public CrittercismConfig() {
    }

    /** Replaces the package version name when not null or empty. */
    public String getCustomVersionName() {
        return customVersionName;
    }

    public void setCustomVersionName(final String customVersionName) {
        this.customVersionName = customVersionName;
    }

    /** Appends "-versionCode" to the version name. */
    public boolean isVersionCodeToBeIncludedInVersionString() {
        return versionCodeToBeIncludedInVersionString;
    }

    public void setVersionCodeToBeIncludedInVersionString(final boolean include) {
        this.versionCodeToBeIncludedInVersionString = include;
    }

    /** When false, uploads wait for a network that is not cellular. */
    public boolean allowsCellularAccess() {
        return allowsCellularAccess;
    }

    public void setAllowsCellularAccess(final boolean allowsCellularAccess) {
        this.allowsCellularAccess = allowsCellularAccess;
    }

    /** When false, tenant mode stays unauthenticated. */
    public boolean isTenantRegionAllowed() {
        return tenantRegionAllowed;
    }

    public void setTenantRegionAllowed(final boolean tenantRegionAllowed) {
        this.tenantRegionAllowed = tenantRegionAllowed;
    }

    /** When true, tenant mode starts in the caching state instead of token retrieval. */
    public boolean isCachingModeEnabled() {
        return cachingModeEnabled;
    }

    public void setCachingModeEnabled(final boolean cachingModeEnabled) {
        this.cachingModeEnabled = cachingModeEnabled;
    }

    /** Gates the telemetry bridge. */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /** Base URL of the generic event host, e.g. "https://host:port". */
    public String getEventHost() {
        return eventHost;
    }

    public void setEventHost(final String eventHost) {
        this.eventHost = eventHost;
    }

    /** Base URL of the deployment lookup host. */
    public String getDeploymentHost() {
        return deploymentHost;
    }

    public void setDeploymentHost(final String deploymentHost) {
        this.deploymentHost = deploymentHost;
    }

    /** Network calls whose URL contains one of these are not recorded. */
    public List<String> getExcludedUrlPatterns() {
        return excludedUrlPatterns;
    }

    public void setExcludedUrlPatterns(final List<String> patterns) {
        this.excludedUrlPatterns = new LinkedList<>(patterns);
    }

    /** Network calls whose URL contains one of these keep their query string; others lose it. */
    public List<String> getAllowedUrlPatterns() {
        return allowedUrlPatterns;
    }

    public void setAllowedUrlPatterns(final List<String> patterns) {
        this.allowedUrlPatterns = new LinkedList<>(patterns);
    }
}
