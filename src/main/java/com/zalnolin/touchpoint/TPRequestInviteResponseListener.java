package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.net.TPAuthenticationRequest;
import com.zalnolin.touchpoint.net.TPAuthenticationResponse;

/**
 * Told how a request for an invitation ended. Called on the main thread.
 */
public interface TPRequestInviteResponseListener {
    void requestInviteWasSuccessful(TPAuthenticationRequest request, TPAuthenticationResponse response);

    void requestInviteDidFail(TPAuthenticationRequest request, FMSWebserviceCommonResponsePayload payload);
}
