package com.zalnolin.touchpoint.net;

/**
 * Asks for the user's completed documents. lastCheck is the FMSDate string of the previous
 * download.
 */
public class TPDocumentCompletionsRequest {
    public String lastCheck;
}
