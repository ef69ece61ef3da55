package com.zalnolin.touchpoint.net;

/**
 * An activation code to redeem for the signed-in user.
 */
public class TPActivateCodeRequest {
    public String code;

    public TPActivateCodeRequest(String code) {
        this.code = code;
    }
}
