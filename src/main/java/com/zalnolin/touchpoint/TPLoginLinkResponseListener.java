package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.net.TPLoginLinkResponse;

/**
 * Told whether the server sent a login link to the e-mail address. Called on the main thread.
 */
public interface TPLoginLinkResponseListener {
    void loginLinkRequestWasSuccessful(TPLoginLinkResponse response);

    void loginLinkRequestDidFail(FMSWebserviceCommonResponsePayload payload);
}
