// Stand-in for the vendor bridge's IAWApteligentBinder: the in-process binder of the agent
// service, which AirwatchServiceClient casts after binding "com.vmware.awApteligent".
package com.vmware.awapteligentbridge;

public interface IAWApteligentBinder {

    IAWApteligentService getService();
}
