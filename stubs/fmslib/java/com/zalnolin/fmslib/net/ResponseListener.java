/*
 * Stand-in for the maker's library interface of the same name (its own source cannot be had):
 * the callbacks of OkhttpClientServerFactory.
 */
package com.zalnolin.fmslib.net;

import java.io.InputStream;

/**
 * Receives the outcome of a request sent with {@link OkhttpClientServerFactory}, on the request's
 * worker thread.
 */
public interface ResponseListener {

    /**
     * A 2xx answer; the body stream is readable during this call only.
     */
    void onResponseReceivedSuccess(InputStream inputStream);

    /**
     * A failure: no answer (e.g. the server cannot be reached) or a non-2xx status.
     */
    void onResponseReceivedError(String errorMessage);
}
