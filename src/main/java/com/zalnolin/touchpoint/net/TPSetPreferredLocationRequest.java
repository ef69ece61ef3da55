package com.zalnolin.touchpoint.net;

/**
 * The store the user picked as the preferred location.
 */
public class TPSetPreferredLocationRequest {
    public String location;
}
