package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.FMSDevice;

/**
 * Who is asking: sent as "environment" beside every request. identifier is the signed-in user's
 * id (left out when null) and deviceid the device's subscription id.
 */
public class TPEnvironment {
    public String identifier;
    public String deviceid;

    public TPEnvironment(String userIdentifier) {
        this.identifier = userIdentifier;
        this.deviceid = FMSDevice.getSubscriptionId();
    }
}
