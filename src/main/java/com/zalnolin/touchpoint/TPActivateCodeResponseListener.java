package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.net.TPActivateCodeRequest;
import com.zalnolin.touchpoint.net.TPActivateCodeResponse;

/**
 * Told how redeeming an activation code ended. Called on the main thread.
 */
public interface TPActivateCodeResponseListener {
    void activateCodeWasSuccessful(TPActivateCodeRequest request, TPActivateCodeResponse response);

    void activateCodeDidFail(TPActivateCodeRequest request, FMSWebserviceCommonResponsePayload payload);
}
