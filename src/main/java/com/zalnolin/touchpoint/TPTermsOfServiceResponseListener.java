package com.zalnolin.touchpoint;

/**
 * Told that the terms of service were written to TP.fileForLatestTermsOfService(). Called on the
 * main thread, only after a completed fetch.
 */
public interface TPTermsOfServiceResponseListener {
    void termsOfServiceReceived();
}
