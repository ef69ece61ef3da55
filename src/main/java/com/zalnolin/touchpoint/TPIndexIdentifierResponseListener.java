package com.zalnolin.touchpoint;

/**
 * Receives the identifier of the library's current index. It is never null: when the server could
 * not be asked it is "", which matches no index. Called on the main thread.
 */
public interface TPIndexIdentifierResponseListener {
    void indexIdentifierReceived(String identifier);
}
