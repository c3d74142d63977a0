// Stand-in for the vendor bridge's IApteligentService: what the SDK side implements
// (com.crittercism.tenant.gate.ApteligentService) so that the agent can hand it a refresh token.
package com.vmware.awapteligentbridge;

public interface IApteligentService {

    /** How the agent's token request ended. */
    enum StatusCode {
        SUCCESS,
        SDK_NOT_READY,
        SERVER_ERROR,
        RESET_TENANT_MODE
    }

    /** Hands over a refresh token (null unless SUCCESS); true when the SDK took it. */
    boolean setAirwatchCredentialsToken(String token, StatusCode statusCode);

    /** Tells the SDK side that the agent is ready to issue tokens. */
    void onAWSDKReady();
}
