package com.zalnolin.touchpoint.net;

/**
 * What a sign-in or account request sends as its "request" object. The constructor picks the
 * method: no arguments signs in anonymously, a token uses a login link, an e-mail and password
 * sign in with them, and an e-mail with names asks for an account or an invitation. Null fields
 * are left out of the JSON.
 */
public class TPAuthenticationRequest {

    /**
     * The ways of signing in; toString() gives the value sent and stored as the user's method.
     */
    public enum Method { anonymous, password, link, signup }

    public String method;
    public String email;
    public String password;
    public String token;
    public String firstname;
    public String lastname;

    public TPAuthenticationRequest() {
        this.method = Method.anonymous.toString();
    }

    public TPAuthenticationRequest(String token) {
        this.method = Method.link.toString();
        this.token = token;
    }

    public TPAuthenticationRequest(String email, String password) {
        this.method = Method.password.toString();
        this.email = email;
        this.password = password;
    }

    /**
     * Either name may be null.
     */
    public TPAuthenticationRequest(String email, String firstName, String lastName) {
        this.method = Method.signup.toString();
        this.email = email;
        this.firstname = firstName;
        this.lastname = lastName;
    }
}
