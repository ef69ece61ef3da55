package com.zalnolin.touchpoint.authsession;

import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Builds Retrofit clients that send through okhttp with Gson bodies.
 */
public class ServiceGenerator {

    /**
     * The service's paths are appended to baseUrl, e.g. base ".../phone/3" and "/account/login"
     * give ".../phone/3/account/login".
     */
    public static <S> S createService(Class<S> serviceClass, String baseUrl) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setClient(new OkClient(new OkHttpClient()))
                .build();
        return restAdapter.create(serviceClass);
    }
}
