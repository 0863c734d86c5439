package com.ca.devtest.vse.manager.client;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the Authorization header of every request to the credentials it was made with.
 */
public class AuthorizationInterceptor implements Interceptor {

    private static final String AUTHORIZATION = "Authorization";

    private final String credentials;

    public AuthorizationInterceptor(String credentials) {
        this.credentials = credentials;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder().header(AUTHORIZATION, credentials).build();
        return chain.proceed(request);
    }
}
