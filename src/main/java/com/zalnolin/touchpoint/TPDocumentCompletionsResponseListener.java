package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.net.TPDocumentCompletionsRequest;
import com.zalnolin.touchpoint.net.TPDocumentCompletionsResponse;

/**
 * Receives the full list of documents the user has completed. Called on the main thread.
 */
public interface TPDocumentCompletionsResponseListener {
    void documentCompletionsWasSuccessful(TPDocumentCompletionsRequest request, TPDocumentCompletionsResponse response);

    void documentCompletionsDidFail(TPDocumentCompletionsRequest request, FMSWebserviceCommonResponsePayload payload);
}
