/*
 * Signs users in, creates and updates accounts, changes and resets passwords and checks tokens
 * against the account API, keeping the current user in memory and in preferences. The single
 * shared instance builds the API client from the server URL and loads the last cached user when it
 * is created. Each get...Observable method builds a request, applies a 60-second timeout and
 * processes the response. Errors become a null item, with any RetrofitError also pushed to the
 * caller's subject, and results are delivered on the Android main thread. Successful user
 * responses replace userInfo and are written to the cache; clearAuthenticateCache wipes both.
 */
package com.zalnolin.touchpoint.authsession;

import android.util.Log;

import com.zalnolin.touchpoint.model.TP;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

public class TPAuthSession {
	private static TPAuthSession instance;
    /**
     * Codes emitted by the Integer observables: SUCCESS when the response's "success" field is
     * true, FAILURE when it is false or absent, BAD_RESPONSE when the body cannot be parsed as
     * JSON.
     */
    public static final int SUCCESS = 1;
    public static final int FAILURE = 0;
    public static final int BAD_RESPONSE = -1;
    public static final String AUTH_METHOD_FOUNTAINHEAD = "fountainhead";
    public static final String AUTH_METHOD_FACEBOOK = "facebook";
    public static final String AUTH_METHOD_GOOGLE = "google";
    public static final String AUTH_METHOD_LINKEDIN = "linkedin";

    private final AccountApi mApiClient;
    /**
     * Assigned a TPUser in the constructor, on every successful user response and on clear, so
     * getUser() never returns null once the instance exists.
     */
    private TPUser userInfo;

    private TPAuthSession() {
        // The server URL is read only once, here; mApiClient is final, so a later change in what
        // TP.getServerUrlString() returns does not reach this client.
        mApiClient = ServiceGenerator.createService(AccountApi.class, TP.getServerUrlString());

        //Load the user information from cache
        userInfo = new TPUser();
        // Loading from the cache lets a previous session's identifier be used by the password and
        // token calls before any new login.
        userInfo.retrieveFromCache();
    }

    public static TPAuthSession getInstance() {
        if (instance == null) {
          instance = new TPAuthSession();
        }

        return instance;
    }

    /**
     * The returned observable emits the server's TPUser, or null after any error; subject receives
     * RetrofitError instances so the UI can show them.
     */
    public Observable<TPUser> getLoginObservable(final String email,
                                                 final String password,
                                                 final BehaviorSubject subject) {
        TPUser user = new TPUser(email, password);
        return mApiClient.postForLogin(user)
                         .timeout(60, TimeUnit.SECONDS)
                         .filter(user1 -> {
                             if (user1 != null && user1.isSuccess()) {
                                 if (user1.getEmail() == null || user1.getEmail().length() == 0) {
                                     // The server may leave email empty; keeping the typed address
                                     // means the cached user still has one.
                                     user1.setEmail(email);
                                 }
                                 cacheUserInformation(user1);
                             }
                             return true;
                         })
                         .onErrorReturn(throwable -> {
                             if (throwable instanceof RetrofitError) {
                                 RetrofitError retrofitError = (RetrofitError) throwable;
                                 subject.onNext(retrofitError); //Return error to the UI
                             }
                             return null;
                         })
                         .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The auth token travels as "identifier" in a form map together with the method and email; the
     * response gets the same checks and caching as a password login.
     */
    public Observable<TPUser> getSocialLoginObservable(String method, String email, String authToken, BehaviorSubject subject) {
        HashMap<String, String> params = new HashMap<>();
        params.put("identifier", authToken);
        params.put("method", method);
        params.put("email", email);
        return mApiClient.postForSocialLogin(params)
                         .timeout(60, TimeUnit.SECONDS)
                         .filter(user1 -> {
                             if (user1 != null && user1.isSuccess()) {
                                 if (user1.getEmail() == null
                                     || user1.getEmail().length() == 0) {
                                     user1.setEmail(email);
                                 }

                                 cacheUserInformation(user1);
                             }
                             return true;
                         })
                        .onErrorReturn(throwable -> {
                            if (throwable instanceof RetrofitError) {
                                RetrofitError retrofitError = (RetrofitError) throwable;
                                subject.onNext(retrofitError); //Return error to the UI
                            }
                            return null;
                        })
                        .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Like login, but it also restores the last and first names when the server returns them
     * empty, so the cached profile matches what was entered.
     */
    public Observable<TPUser> getCreateAccountObservable(String email, String password, String lastname, String firstname, BehaviorSubject subject) {
        TPUser user = new TPUser(email, password);
        user.setLastname(lastname);
        user.setFirstname(firstname);
        return mApiClient.postForCreateAccount(user)
                         .timeout(60, TimeUnit.SECONDS)
                         .filter(user1 -> {
                             if (user1 != null && user1.isSuccess()) {
                                 if (user1.getEmail() == null
                                     || user1.getEmail().length() == 0) {
                                     user1.setEmail(email);
                                 }
                                 if (user1.getLastname() == null
                                     || user1.getLastname().length() == 0) {
                                     user1.setLastname(lastname);
                                 }
                                 if (user1.getFirstname() == null
                                     || user1.getFirstname().length() == 0) {
                                     user1.setFirstname(firstname);
                                 }
                                 cacheUserInformation(user1);
                             }
                             return true;
                         })
                         .onErrorReturn(throwable -> {
                             if (throwable instanceof RetrofitError) {
                                 RetrofitError retrofitError = (RetrofitError) throwable;
                                 subject.onNext(retrofitError); //Return error to the UI
                             }
                             return null;
                         })
                         .observeOn(AndroidSchedulers.mainThread());
    } //createAccountObservable

    private void cacheUserInformation(TPUser userInfo) {
        // The in-memory user is replaced before the write to preferences, so getUser() and
        // getIdentifier() see the new user at once.
        this.userInfo = userInfo;
        userInfo.cacheData();
    }

    public TPUser getUser() {
        return userInfo;
    }

    public Observable<Integer> getForgotPasswordObservable(String email, BehaviorSubject subject) {
        // Only the email is set on the request user; password and names stay null.
        TPUser user = new TPUser();
        user.setEmail(email);
        return mApiClient.postResetPassword(user)
                         .timeout(60 * 1000, TimeUnit.MILLISECONDS)
                         .switchMap(response -> {
                             // Reads the raw body bytes as a string in the platform default
                             // charset. optBoolean yields false when "success" is missing or
                             // cannot be read as a boolean, which gives FAILURE.
                             String jsonString = new String(((TypedByteArray) response.getBody()).getBytes());
                             try {
                                 JSONObject jsonObject = new JSONObject(jsonString);
                                 boolean success = jsonObject.optBoolean("success");
                                 if (success) {
                                     return Observable.just(SUCCESS);
                                 } else {
                                     return Observable.just(FAILURE);
                                 }
                             } catch (JSONException e) {
                                 e.printStackTrace();
                                 subject.onNext(new Throwable());
                             }
                             return Observable.just(BAD_RESPONSE);
                         })
                         .onErrorReturn(throwable -> {
                             if (throwable instanceof RetrofitError) {
                                 RetrofitError retrofitError = (RetrofitError)throwable;
                                 subject.onNext(retrofitError); //Return error to the UI
                             }
                             return null;
                         })
                         .observeOn(AndroidSchedulers.mainThread());
    } //forgotPasswordObservable

    /**
     * Fills empty fields and caches the result the same way as account creation; the password sent
     * is the one passed here.
     */
    public Observable<TPUser> getUpdateAccountObservable(String email, String password, String lastname, String firstname, BehaviorSubject subject) {
        TPUser user = new TPUser(email, password);
        user.setLastname(lastname);
        user.setFirstname(firstname);
        return mApiClient.postUpdateUserInfo(user)
                         .timeout(60, TimeUnit.SECONDS)
                         .filter(user1 -> {
                             if (user1 != null && user1.isSuccess()) {
                                 if (user1.getEmail() == null
                                     || user1.getEmail().length() == 0) {
                                     user1.setEmail(email);
                                 }
                                 if (user1.getLastname() == null
                                     || user1.getLastname().length() == 0) {
                                     user1.setLastname(lastname);
                                 }
                                 if (user1.getFirstname() == null
                                     || user1.getFirstname().length() == 0) {
                                     user1.setFirstname(firstname);
                                 }

                                 cacheUserInformation(user1);
                             }
                             return true;
                         })
                         .onErrorReturn(throwable -> {
                             if (throwable instanceof RetrofitError) {
                                 RetrofitError retrofitError = (RetrofitError) throwable;
                                 subject.onNext(retrofitError); //Return error to the UI
                             }
                             return null;
                         })
                         .observeOn(AndroidSchedulers.mainThread());
    }//postUpdateUserInfo

    public void clearAuthenticateCache() {
        if (userInfo != null) {
            // Clearing the stored preferences first means a later retrieveFromCache reads empty
            // strings instead of the old user.
            userInfo.clearCache();
        }
        userInfo = new TPUser();
    }

    public Observable<Integer> getUpdatePasswordObservable(String oldPassword, String newPassword, BehaviorSubject subject) {
        HashMap<String, String> params = new HashMap<>();
        // getInstance() is this same object, so the identifier is the current user's; for a fresh
        // TPUser, such as the one left by clearAuthenticateCache, it is null.
        params.put("identifier", getInstance().getUser().getIdentifier());
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);

        return mApiClient.postUpdatePassword(params)
                         .timeout(60, TimeUnit.SECONDS)
                         .switchMap(response -> {
                             String jsonString = new String(((TypedByteArray) response.getBody()).getBytes());
                             try {
                                 JSONObject jsonObject = new JSONObject(jsonString);
                                 JSONObject errorJsonObj = jsonObject.optJSONObject("error");
                                 // The error object's "type" is logged at verbose level, or an
                                 // empty string when there is no error object; it does not change
                                 // the emitted code.
                                 Log.v("type", errorJsonObj != null ? errorJsonObj.optString("type") : "");
                                 boolean success = jsonObject.optBoolean("success");
                                 if (success) {
                                     return Observable.just(SUCCESS);
                                 } else {
                                     return Observable.just(FAILURE);
                                 }
                             } catch (JSONException e) {
                                 e.printStackTrace();
                                 subject.onNext(new Throwable());
                             }
                             return Observable.just(BAD_RESPONSE);
                         })
                         .onErrorReturn(throwable -> {
                             if (throwable instanceof RetrofitError) {
                                 RetrofitError retrofitError = (RetrofitError) throwable;
                                 subject.onNext(retrofitError); //Return error to the UI
                             }
                             return null;
                         })
                         .observeOn(AndroidSchedulers.mainThread());
    } //postUpdatePassword

    public Observable<Integer> getCheckTokenObservable(BehaviorSubject subject) {
        HashMap<String, String> params = new HashMap<>();
        // Sends only the current user's identifier; SUCCESS means the server reported success for
        // it.
        params.put("identifier", getInstance().getUser().getIdentifier());

        return mApiClient.postCheckToken(params)
                         .timeout(60, TimeUnit.SECONDS)
                         .switchMap(response -> {
                             String jsonString = new String(((TypedByteArray) response.getBody()).getBytes());
                             try {
                                 JSONObject jsonObject = new JSONObject(jsonString);
                                 boolean success = jsonObject.optBoolean("success");
                                 if (success) {
                                     return Observable.just(SUCCESS);
                                 } else {
                                     return Observable.just(FAILURE);
                                 }
                             } catch (JSONException e) {
                                 e.printStackTrace();
                                 subject.onNext(new Throwable());
                             }
                             return Observable.just(BAD_RESPONSE);
                         })
                         .onErrorReturn(throwable -> {
                             if (throwable instanceof RetrofitError) {
                                 RetrofitError retrofitError = (RetrofitError) throwable;
                                 subject.onNext(retrofitError); //Return error to the UI
                             }
                             return null;
                         })
                         .observeOn(AndroidSchedulers.mainThread());
    }

    public String getIdentifier() {
        // Returns the current user's identifier, which is null for a user without one; the ""
        // branch covers a null userInfo.
        if (userInfo != null) {
            return userInfo.getIdentifier();
        } else {
            return "";
        }
    }
} //TPAuthSession
