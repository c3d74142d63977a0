/*
 * Picks how a batch of events is sent. Each build call reads the stored protocol version list,
 * then hands the endpoint and batch to either a 2.1.0 app-load builder or a legacy 1.2.0 builder.
 * Both builders are created once in the constructor and share its device info.
 */
package com.crittercism.internal;

import java.net.MalformedURLException;
import java.util.List;
import com.crittercism.app.AppSettings;

public final class EventRequestRouter extends RequestBuilder {
  private GenericAppLoadRequestBuilder appLoadBuilder;
  private LegacyEventRequestBuilder legacyEventBuilder;
  private AppSettings settings;

  public EventRequestRouter(DeviceInfo config, AppSettings settings) {
    super(config);
    this.settings = settings;
    this.legacyEventBuilder = new LegacyEventRequestBuilder(config);
    this.appLoadBuilder = new GenericAppLoadRequestBuilder(config);
  }

  /**
   * Chooses the format from the stored app-load protocol list. 2.1.0 wins over 1.2.0. With
   * neither, or an unset list, it returns null and no request is built.
   */
  @Override
  public HttpRequest build(EndpointConfig params, List<? extends Identifiable> events)
      throws MalformedURLException {
    // The setting is read on every call, so a changed version list takes effect on the next batch
    // without rebuilding the router.
    String protocolVersionsStr = settings.get(AppSettings.APP_LOAD_PROTOCOL_VERSIONS);
    ProtocolVersions versions = new ProtocolVersions(protocolVersionsStr);
    Logger.debug("supported protocol versions: " + protocolVersionsStr);
    if (versions.supports210) {
      return appLoadBuilder.buildAppLoadRequest(params, events);
    } else if (versions.supports120) {
      return legacyEventBuilder.buildLegacyRequest(params, events);
    } else {
      Logger.debug("unsupported protocol version: " + protocolVersionsStr);
    }

    return null;
  }
}
