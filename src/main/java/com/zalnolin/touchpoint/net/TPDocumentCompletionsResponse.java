package com.zalnolin.touchpoint.net;

/**
 * Every document id the user has completed, not only the changes since lastCheck. Never null once
 * delivered.
 */
public class TPDocumentCompletionsResponse {
    public String[] documents;
}
