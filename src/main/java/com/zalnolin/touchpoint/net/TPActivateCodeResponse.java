package com.zalnolin.touchpoint.net;

/**
 * Reply to a redeemed activation code. The app only needs to know that it succeeded; the added
 * library arrives with the next library sync.
 */
public class TPActivateCodeResponse {
}
