package com.zalnolin.touchpoint.net;

/**
 * The signed-in user as the server describes it. identifier becomes the user id sent with every
 * later request.
 */
public class TPAuthenticationResponse {
    public String firstname;
    public String lastname;
    public String email;
    public String identifier;
}
