package com.crittercism.internal;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common params for every request. The device id is read once, when the builder is built.
 */
public abstract class RequestBuilder {
  protected Map<String, String> params;
  protected AppInfo appInfo;

  public RequestBuilder(AppInfo appInfo) {
    this.appInfo = appInfo;

    Map<String, String> params = new HashMap<String, String>();
    params.put("CRAppId", appInfo.appId);
    params.put("CRAppVersion", appInfo.version.value);
    params.put("CRVersion", "6.1.2");
    params.put("CRPlatform", "android");
    params.put("CRDevelopmentPlatform", appInfo.developmentPlatform);
    params.put("CRDeviceId", appInfo.getDeviceId());

    this.params = params;
  }

  /**
   * Return null to postpone the send. DataSender treats MalformedURLException, an IOException, as
   * grounds to drop the batch.
   */
  abstract public Request buildRequest(AppContext androidAppContext, List<? extends Record> records) throws MalformedURLException;
}
