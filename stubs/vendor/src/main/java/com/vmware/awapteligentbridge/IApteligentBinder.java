// Stand-in for the vendor bridge's IApteligentBinder: the in-process binder of the SDK's
// ApteligentService, which the agent casts to reach the service.
package com.vmware.awapteligentbridge;

public interface IApteligentBinder {

    IApteligentService getService();
}
