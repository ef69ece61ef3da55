package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

/**
 * Told how a password reset request ended. Called on the main thread.
 */
public interface TPPasswordResetResponseListener {
    void passwordResetWasSuccessful();

    void passwordResetDidFail(FMSWebserviceCommonResponsePayload payload);
}
