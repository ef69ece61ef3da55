package com.zalnolin.touchpoint.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.TPActivateCodeResponseListener;
import com.zalnolin.touchpoint.TPAuthenticationResponseListener;
import com.zalnolin.touchpoint.TPAuthidsResponseListener;
import com.zalnolin.touchpoint.TPDocumentCompletionResponseListener;
import com.zalnolin.touchpoint.TPDocumentCompletionsResponseListener;
import com.zalnolin.touchpoint.TPIndexIdentifierResponseListener;
import com.zalnolin.touchpoint.TPIndexResponseListener;
import com.zalnolin.touchpoint.TPLikesResponseListener;
import com.zalnolin.touchpoint.TPLoginLinkResponseListener;
import com.zalnolin.touchpoint.TPPasswordResetResponseListener;
import com.zalnolin.touchpoint.TPRequestInviteResponseListener;
import com.zalnolin.touchpoint.TPSubmitFormResponseListener;
import com.zalnolin.touchpoint.TPTermsOfServiceResponseListener;
import com.zalnolin.touchpoint.TPTermsOfServiceVersionResponseListener;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TP;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every exchange with the server that is not a plain page or file. Each call POSTs
 * {"environment": TPEnvironment, "request": ...} to a path under the app's server URL
 * (TP.getServerUrlString()) or, for calls about the library being synced, under the
 * DocumentFactory's base URL. The server answers {"success": true, "response": {...}} or
 * {"success": false, "error": {"type", "description", "details"}}.
 *
 * Requests run on okhttp's threads; every listener is called on the main thread. A failure, an
 * unreachable server included, reaches the listener as an FMSWebserviceCommonResponsePayload whose
 * error.type and error.description say what went wrong.
 */
public class TPProtocol {

    private static final MediaType kJSON = MediaType.parse("application/json; charset=utf-8");

    private static final String kPathAuthenticate = "authenticate";
    private static final String kPathCreateAccount = "create-account";
    private static final String kPathRequestInvite = "request-invite";
    private static final String kPathResetPassword = "reset-password";
    private static final String kPathLoginLink = "login-link";
    private static final String kPathActivateCode = "activate-code";
    private static final String kPathIndexIdentifier = "index-identifier";
    private static final String kPathIndex = "index";
    private static final String kPathAuthids = "authids";
    private static final String kPathLikes = "likes";
    private static final String kPathDocumentCompletion = "document-completion";
    private static final String kPathDocumentCompletions = "document-completions";
    private static final String kPathTermsOfServiceVersion = "terms-of-service-version";
    private static final String kPathTermsOfService = "terms-of-service";
    private static final String kPathSubmitForm = "submit-form";

    /** Error type of a request that never reached the server. */
    public static final String kErrorConnection = "connection";
    /** Error type of a non-2xx answer without an error body. */
    public static final String kErrorHttp = "http";
    /** Error type of a success answer the app cannot read. */
    public static final String kErrorBadResponse = "bad-response";

    private static final Gson gson = new Gson();

    private static OkHttpClient client;

    private static Handler mainHandler;

    // ================================================================================================================
    // ACCOUNT
    // ================================================================================================================

    /**
     * Signs in anonymously, with an e-mail and password, or with a login-link token, as the
     * request's constructor chose.
     */
    public static void sendAuthenticationRequest(final TPAuthenticationRequest request,
                                                 final TPAuthenticationResponseListener listener) {
        call(appBase(), kPathAuthenticate, gson.toJson(request),
                response -> gson.fromJson(response.toString(), TPAuthenticationResponse.class),
                result -> listener.authenticationWasSuccessful(request, result),
                payload -> listener.authenticationDidFail(request, payload));
    }

    /**
     * Asks for an account for the request's e-mail and names. The server then e-mails a login
     * link, so the response carries no user.
     */
    public static void sendCreateAccountRequest(final TPAuthenticationRequest request,
                                                final TPAuthenticationResponseListener listener) {
        call(appBase(), kPathCreateAccount, gson.toJson(request),
                response -> gson.fromJson(response.toString(), TPAuthenticationResponse.class),
                result -> listener.authenticationWasSuccessful(request, result),
                payload -> listener.authenticationDidFail(request, payload));
    }

    /**
     * Asks for an invitation for the request's e-mail and names.
     */
    public static void sendRequestInviteRequest(final TPAuthenticationRequest request,
                                                final TPRequestInviteResponseListener listener) {
        call(appBase(), kPathRequestInvite, gson.toJson(request),
                response -> gson.fromJson(response.toString(), TPAuthenticationResponse.class),
                result -> listener.requestInviteWasSuccessful(request, result),
                payload -> listener.requestInviteDidFail(request, payload));
    }

    public static void sendResetPasswordRequest(String email, final TPPasswordResetResponseListener listener) {
        call(appBase(), kPathResetPassword, emailRequest(email),
                response -> response,
                result -> listener.passwordResetWasSuccessful(),
                listener::passwordResetDidFail);
    }

    /**
     * Asks the server to e-mail a login link to the address.
     */
    public static void sendLoginLinkRequest(String email, final TPLoginLinkResponseListener listener) {
        call(appBase(), kPathLoginLink, emailRequest(email),
                response -> gson.fromJson(response.toString(), TPLoginLinkResponse.class),
                listener::loginLinkRequestWasSuccessful,
                listener::loginLinkRequestDidFail);
    }

    /**
     * Redeems an activation code for the signed-in user; on success the code's library is the
     * user's.
     */
    public static void sendActivateCodeRequest(final TPActivateCodeRequest request,
                                               final TPActivateCodeResponseListener listener) {
        call(appBase(), kPathActivateCode, gson.toJson(request),
                response -> gson.fromJson(response.toString(), TPActivateCodeResponse.class),
                result -> listener.activateCodeWasSuccessful(request, result),
                payload -> listener.activateCodeDidFail(request, payload));
    }

    // ================================================================================================================
    // LIBRARY (the one the DocumentFactory is syncing)
    // ================================================================================================================

    /**
     * Fetches the identifier of the library's current index. A failure hands "" on, so the
     * caller's index request follows and reports the failure.
     */
    public static void sendIndexIdentifierRequest(final TPIndexIdentifierResponseListener listener) {
        call(libraryBase(), kPathIndexIdentifier, "{}",
                response -> response.getString("identifier"),
                listener::indexIdentifierReceived,
                payload -> listener.indexIdentifierReceived(""));
    }

    public static void sendIndexRequest(final TPIndexResponseListener listener) {
        call(libraryBase(), kPathIndex, "{}",
                response -> response,
                listener::indexWasSuccessful,
                payload -> listener.indexDidFail());
    }

    /**
     * Fetches the auth ids available to the member; a failure hands on an empty array.
     */
    public static void sendAuthidsRequest(final TPAuthidsResponseListener listener) {
        call(libraryBase(), kPathAuthids, "{}",
                response -> {
                    JSONArray ids = response.getJSONArray("authids");
                    String[] authIds = new String[ids.length()];
                    for (int i = 0; i < ids.length(); i++) {
                        authIds[i] = ids.getString(i);
                    }
                    return authIds;
                },
                listener::authidsReceived,
                payload -> listener.authidsReceived(new String[0]));
    }

    /**
     * Fetches like counts and the user's likes. Nothing is called back on failure.
     */
    public static void sendLikesRequest(final TPLikesResponseListener listener) {
        call(libraryBase(), kPathLikes, "{}",
                response -> response,
                listener::likesReceived,
                payload -> { });
    }

    /**
     * Submits a form page's JSON as it is. The listener gets the HTTP status and the reply body,
     * or 0 and null when the server could not be reached.
     */
    public static void sendSubmitFormRequest(String json, final TPSubmitFormResponseListener listener) {
        post(libraryBase(), kPathSubmitForm, json, (status, body, failure) -> {
            if (failure != null) {
                FMSLog.d("TPProtocol " + kPathSubmitForm + " failed: " + failure);
            }
            onMain(() -> listener.submitFormCompletion(status, body));
        });
    }

    // ================================================================================================================
    // DOCUMENT COMPLETION (the user's, across libraries)
    // ================================================================================================================

    /**
     * Uploads completion changes; the server merges them into the user's list.
     */
    public static void sendDocumentCompletionRequest(final TPDocumentCompletionRequest request,
                                                     final TPDocumentCompletionResponseListener listener) {
        call(appBase(), kPathDocumentCompletion, gson.toJson(request),
                response -> response,
                result -> listener.documentCompletionWasSuccessful(request),
                payload -> listener.documentCompletionDidFail(request, payload));
    }

    /**
     * Downloads every document the user has completed.
     */
    public static void sendDocumentCompletionsRequest(final TPDocumentCompletionsRequest request,
                                                      final TPDocumentCompletionsResponseListener listener) {
        call(appBase(), kPathDocumentCompletions, gson.toJson(request),
                response -> {
                    TPDocumentCompletionsResponse result =
                            gson.fromJson(response.toString(), TPDocumentCompletionsResponse.class);
                    if (result.documents == null) {
                        result.documents = new String[0];
                    }
                    return result;
                },
                result -> listener.documentCompletionsWasSuccessful(request, result),
                payload -> listener.documentCompletionsDidFail(request, payload));
    }

    // ================================================================================================================
    // TERMS OF SERVICE
    // ================================================================================================================

    /**
     * Fetches the current terms of service version; null when the server has none or could not be
     * asked.
     */
    public static void fetchTermsOfServiceVersion(final TPTermsOfServiceVersionResponseListener listener) {
        // Called back off the main thread: the splash waits out its second there, and every
        // caller posts what it shows to the UI thread itself.
        call(appBase(), kPathTermsOfServiceVersion, "{}",
                response -> response.isNull("version") ? null : response.getString("version"),
                listener::termsOfServiceVersionReceived,
                payload -> listener.termsOfServiceVersionReceived(null), false);
    }

    /**
     * Fetches the terms of service of the version, writes them to
     * TP.fileForLatestTermsOfService() and TP.fileForTermsOfServiceWithVersion(version), then calls
     * back. A failed fetch or write calls nothing, so the caller does not record the version.
     */
    public static void fetchTermsOfService(final String version, final TPTermsOfServiceResponseListener listener) {
        HashMap<String, String> request = new HashMap<>();
        request.put("version", version);
        call(appBase(), kPathTermsOfService, gson.toJson(request),
                response -> {
                    String content = response.getString("content");
                    writeFile(TP.fileForTermsOfServiceWithVersion(version), content);
                    writeFile(TP.fileForLatestTermsOfService(), content);
                    return content;
                },
                result -> listener.termsOfServiceReceived(),
                payload -> { }, false);
    }

    // ================================================================================================================
    // SENDING
    // ================================================================================================================

    /** Reads the wanted result out of a success reply's "response" object; runs off the main thread. */
    private interface TPReplyReader<T> {
        T read(JSONObject response) throws Exception;
    }

    /** Hands a result to a listener; runs on the main thread (the terms-of-service calls: okhttp's). */
    private interface TPReplyDelivery<T> {
        void deliver(T result);
    }

    /** Gets the raw outcome of one POST: status and body, or the failure that stopped it. */
    private interface TPRawReplyHandler {
        void replied(int status, String body, IOException failure);
    }

    /**
     * POSTs the request, reads a success reply with reader (a reader that throws makes the call a
     * "bad-response" failure) and delivers the result or the failure payload on the main thread.
     */
    private static <T> void call(Uri base, final String path, String requestJson,
                                 final TPReplyReader<T> reader,
                                 final TPReplyDelivery<T> success,
                                 final TPReplyDelivery<FMSWebserviceCommonResponsePayload> failure) {
        call(base, path, requestJson, reader, success, failure, true);
    }

    /** As above; onMainThread false delivers on okhttp's thread instead. */
    private static <T> void call(Uri base, final String path, String requestJson,
                                 final TPReplyReader<T> reader,
                                 final TPReplyDelivery<T> success,
                                 final TPReplyDelivery<FMSWebserviceCommonResponsePayload> failure,
                                 final boolean onMainThread) {
        post(base, path, requestJson, (status, body, exception) -> {
            FMSWebserviceCommonResponsePayload payload;
            if (exception != null) {
                String message = exception.getMessage() != null ? exception.getMessage() : exception.toString();
                payload = new FMSWebserviceCommonResponsePayload(kErrorConnection, message, exception.toString());
            } else {
                JSONObject reply = null;
                try {
                    reply = new JSONObject(body);
                } catch (JSONException ignored) {
                }

                boolean ok = status >= 200 && status < 300;
                if (ok && reply != null && reply.optBoolean("success", false)) {
                    try {
                        JSONObject response = reply.optJSONObject("response");
                        final T result = reader.read(response != null ? response : new JSONObject());
                        deliver(onMainThread, () -> success.deliver(result));
                        return;
                    } catch (Exception e) {
                        payload = new FMSWebserviceCommonResponsePayload(kErrorBadResponse, "The server's reply could not be read.", e.toString());
                    }
                } else if (reply != null && reply.optJSONObject("error") != null) {
                    payload = gson.fromJson(body, FMSWebserviceCommonResponsePayload.class);
                } else if (!ok) {
                    payload = new FMSWebserviceCommonResponsePayload(kErrorHttp, "HTTP " + status, body);
                } else {
                    payload = new FMSWebserviceCommonResponsePayload(kErrorBadResponse, "The server's reply could not be read.", body);
                }
            }

            FMSLog.d("TPProtocol " + path + " failed: " + payload.error.type + ": " + payload.error.description);
            final FMSWebserviceCommonResponsePayload finalPayload = payload;
            deliver(onMainThread, () -> failure.deliver(finalPayload));
        });
    }

    private static void deliver(boolean onMainThread, Runnable runnable) {
        if (onMainThread) {
            onMain(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * POSTs {"environment": ..., "request": requestJson} to base/path and reports the outcome on
     * okhttp's thread.
     */
    private static void post(Uri base, String path, String requestJson, final TPRawReplyHandler handler) {
        String url = base.buildUpon().appendPath(path).build().toString();
        String identifier = TPAuthSession.getInstance().getUser().getIdentifier();
        String body = "{\"environment\":" + gson.toJson(new TPEnvironment(identifier))
                + ",\"request\":" + requestJson + "}";

        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .post(RequestBody.create(kJSON, body))
                .build();

        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.replied(0, null, e);
            }

            @Override
            public void onResponse(Response response) {
                String text;
                try {
                    text = response.body().string();
                } catch (IOException e) {
                    handler.replied(0, null, e);
                    return;
                }
                handler.replied(response.code(), text, null);
            }
        });
    }

    private static String emailRequest(String email) {
        HashMap<String, String> request = new HashMap<>();
        request.put("email", email);
        return gson.toJson(request);
    }

    private static void writeFile(File file, String content) throws IOException {
        File folder = file.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The app's own server URL, used before any library is open. */
    private static Uri appBase() {
        return TP.getServerUrl();
    }

    /** The base URL of the library the DocumentFactory holds, or the app's when there is none. */
    private static Uri libraryBase() {
        DocumentFactory factory = DocumentFactory.getInstance();
        if (factory != null && factory.getTouchpointControl().getBaseURL() != null) {
            return factory.getTouchpointControl().getBaseURL();
        }
        return appBase();
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    private static synchronized void onMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
