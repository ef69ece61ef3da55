package com.zalnolin.touchpoint;

/**
 * Receives the server's answer to a form submit: the HTTP status (0 when the server could not be
 * reached) and the reply body (null when there is none). Called on the main thread.
 */
public interface TPSubmitFormResponseListener {
    void submitFormCompletion(int status, String body);
}
