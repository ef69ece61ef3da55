/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): sends
 * okhttp requests off the main thread.
 */
package com.zalnolin.fmslib.net;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs each request on a worker thread of its own and reports to its {@link ResponseListener} on
 * that thread. {@link #stopRequest()} cancels the requests still running and interrupts their
 * threads, after which they deliver no callback.
 */
public class OkhttpClientServerFactory {

    private static final OkHttpClient client = new OkHttpClient();

    /** Running requests and their worker threads. */
    private final Map<Call, Thread> running = new HashMap<>();

    /**
     * Sends the request. A 2xx answer goes to onResponseReceivedSuccess with the body; no answer
     * or another status goes to onResponseReceivedError with a message.
     */
    public void sendRequest(final Request request, final ResponseListener listener) {
        final Call call = client.newCall(request);
        Thread worker = new Thread(() -> {
            try {
                Response response = call.execute();
                try {
                    if (call.isCanceled()) {
                        return;
                    }
                    if (response.isSuccessful()) {
                        listener.onResponseReceivedSuccess(response.body().byteStream());
                    } else {
                        listener.onResponseReceivedError("HTTP " + response.code() + " " + response.message());
                    }
                } finally {
                    response.body().close();
                }
            } catch (IOException e) {
                if (!call.isCanceled()) {
                    listener.onResponseReceivedError(e.getMessage() != null ? e.getMessage() : e.toString());
                }
            } finally {
                synchronized (running) {
                    running.remove(call);
                }
            }
        }, "OkhttpClientServerFactory");
        synchronized (running) {
            running.put(call, worker);
        }
        worker.start();
    }

    /**
     * Stops every request of this factory that is still running. Safe to call when none was sent.
     */
    public void stopRequest() {
        synchronized (running) {
            for (Map.Entry<Call, Thread> entry : running.entrySet()) {
                entry.getKey().cancel();
                entry.getValue().interrupt();
            }
            running.clear();
        }
    }
}
