/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): the
 * common body of a web-service answer.
 */
package com.zalnolin.fmslib.net.webservice;

/**
 * Read with Gson from {"success": false, "error": {"type": "...", "description": "...",
 * "details": "..."}}.
 */
public class FMSWebserviceCommonResponsePayload {

    /** Why the request failed; null on success. */
    public FMSWebserviceError error;

    /**
     * For Gson.
     */
    public FMSWebserviceCommonResponsePayload() {
    }

    /**
     * A failure payload made on the device (e.g. when the server cannot be reached).
     */
    public FMSWebserviceCommonResponsePayload(String type, String description, String details) {
        this.error = new FMSWebserviceError();
        this.error.type = type;
        this.error.description = description;
        this.error.details = details;
    }

    /**
     * The error of a failed request.
     */
    public static class FMSWebserviceError {
        /** A machine-readable kind, e.g. "invalid-account" or "request-invite". */
        public String type;
        /** A message for the user. */
        public String description;
        /** More detail, for the log. */
        public String details;
    }
}
