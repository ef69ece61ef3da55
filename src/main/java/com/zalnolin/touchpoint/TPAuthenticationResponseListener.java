package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.net.TPAuthenticationRequest;
import com.zalnolin.touchpoint.net.TPAuthenticationResponse;

/**
 * Told how a sign-in (anonymous, e-mail and password, login-link token) or an account creation
 * ended. Called on the main thread.
 */
public interface TPAuthenticationResponseListener {
    void authenticationWasSuccessful(TPAuthenticationRequest request, TPAuthenticationResponse response);

    void authenticationDidFail(TPAuthenticationRequest request, FMSWebserviceCommonResponsePayload payload);
}
