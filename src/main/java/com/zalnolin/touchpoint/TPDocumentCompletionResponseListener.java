package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.net.TPDocumentCompletionRequest;

/**
 * Told whether the server accepted an upload of completion changes. Called on the main thread.
 */
public interface TPDocumentCompletionResponseListener {
    void documentCompletionWasSuccessful(TPDocumentCompletionRequest request);

    void documentCompletionDidFail(TPDocumentCompletionRequest request, FMSWebserviceCommonResponsePayload payload);
}
