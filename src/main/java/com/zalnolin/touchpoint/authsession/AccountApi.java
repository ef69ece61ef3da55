package com.zalnolin.touchpoint.authsession;

import java.util.HashMap;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

import rx.Observable;

/**
 * The account service under the app's server URL (TP.getServerUrlString()). Bodies go out as JSON.
 * A refusal comes back with HTTP 200 and "success": false; the calls that return a Response hand
 * over the whole body, already read.
 */
public interface AccountApi {

    @POST("/account/login")
    Observable<TPUser> postForLogin(@Body TPUser user);

    /**
     * params: "identifier" (the provider's token), "method" and "email".
     */
    @POST("/account/social-login")
    Observable<TPUser> postForSocialLogin(@Body HashMap<String, String> params);

    @POST("/account/create")
    Observable<TPUser> postForCreateAccount(@Body TPUser user);

    @POST("/account/reset-password")
    Observable<Response> postResetPassword(@Body TPUser user);

    @POST("/account/update")
    Observable<TPUser> postUpdateUserInfo(@Body TPUser user);

    /**
     * params: "identifier", "oldPassword" and "newPassword".
     */
    @POST("/account/update-password")
    Observable<Response> postUpdatePassword(@Body HashMap<String, String> params);

    /**
     * params: "identifier".
     */
    @POST("/account/check-token")
    Observable<Response> postCheckToken(@Body HashMap<String, String> params);
}
