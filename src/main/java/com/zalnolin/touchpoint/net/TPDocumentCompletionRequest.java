package com.zalnolin.touchpoint.net;

import java.util.HashSet;

/**
 * Completion changes to upload: ids marked complete and ids marked incomplete since the last
 * accepted upload. The server merges them into the user's list.
 */
public class TPDocumentCompletionRequest {
    public HashSet<String> complete;
    public HashSet<String> incomplete;

    public TPDocumentCompletionRequest(HashSet<String> complete, HashSet<String> incomplete) {
        this.complete = complete;
        this.incomplete = incomplete;
    }
}
