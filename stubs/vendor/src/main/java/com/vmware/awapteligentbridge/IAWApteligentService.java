// Stand-in for the vendor bridge's IAWApteligentService: the agent side that the SDK asks for a
// refresh token (AirwatchServiceClient, TokenFetchCallback, HolderReadyCallback).
package com.vmware.awapteligentbridge;

public interface IAWApteligentService {

    /** True once the agent can issue refresh tokens. */
    boolean isSDKReady();

    /** Asks the agent to send a refresh token to the SDK's IApteligentService. */
    void fetchAirwatchCredentialsToken();
}
