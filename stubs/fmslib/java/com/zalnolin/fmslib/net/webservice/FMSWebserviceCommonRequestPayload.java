/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): the
 * common body of a web-service request.
 */
package com.zalnolin.fmslib.net.webservice;

/**
 * Serialized with Gson as {"environment": {...}, "request": {...}}: who asks, and what.
 */
public class FMSWebserviceCommonRequestPayload {

    /** The caller's environment (e.g. the user's identifier). */
    public Object environment;

    /** The request proper. */
    public Object request;

    public FMSWebserviceCommonRequestPayload(Object environment) {
        this.environment = environment;
    }
}
