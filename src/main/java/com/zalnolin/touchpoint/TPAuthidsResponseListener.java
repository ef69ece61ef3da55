package com.zalnolin.touchpoint;

/**
 * Receives the auth ids available to the member (never null; empty when the server could not be
 * asked). Called on the main thread.
 */
public interface TPAuthidsResponseListener {
    void authidsReceived(String[] authIds);
}
