package com.zalnolin.touchpoint;

/**
 * Receives the current terms of service version, or null when none was fetched. Called on the
 * main thread.
 */
public interface TPTermsOfServiceVersionResponseListener {
    void termsOfServiceVersionReceived(String version);
}
