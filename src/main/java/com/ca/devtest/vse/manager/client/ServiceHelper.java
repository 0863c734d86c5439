/*
 * Builds a Retrofit implementation of a service interface on top of an OkHttp client. That client
 * sets the Authorization header, logs each exchange and, when a trust store is given, trusts only
 * the certificates in that store. createService configures the builder first, lets trustRegistry
 * install its socket factory, and only then builds the client for Retrofit, so any TLS change must
 * happen before build() is called.
 */
package com.ca.devtest.vse.manager.client;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit delegates. Scalars come before Gson, so a String body is sent as the text
 * itself and not as a JSON string.
 */
public class ServiceHelper {

    public static <S> S createService(Class<S> serviceClass, String baseUrl, RegistrySSLConfig sslConfig, Gson gson, Proxy proxy,
                                      AuthorizationInterceptor authorizationInterceptor, HttpLoggingInterceptor loggingInterceptor) {
        // The authorization interceptor is added first, so the header is already set when the
        // logging interceptor sees the request.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .proxy(proxy)
                .addInterceptor(authorizationInterceptor)
                .addInterceptor(loggingInterceptor);
        if (sslConfig != null) {
            // Without a config the builder keeps OkHttp's default trust, which the HTTPS test
            // shows rejects a self-signed registry.
            trustRegistry(httpClient, sslConfig);
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return retrofit.create(serviceClass);
    }

    private static void trustRegistry(OkHttpClient.Builder httpClient, RegistrySSLConfig sslConfig) {
        try (InputStream is = new FileInputStream(sslConfig.getTrustStorePath())) {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(is, sslConfig.getTrustStorePassword().toCharArray());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            // This takes the first trust manager the factory returns. With the default algorithm
            // that is an X509TrustManager; any other kind would make the cast fail.
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // With null key managers no client certificate is offered, and with a null random
            // source the JDK default is used.
            sslContext.init(null, new X509TrustManager[] {trustManager}, null);
            httpClient.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (IOException | GeneralSecurityException e) {
            // A wrong path, a wrong password or an unreadable store surfaces here, when the
            // service is created, rather than at the first request.
            throw new IllegalArgumentException("Cannot load the trust store " + sslConfig.getTrustStorePath(), e);
        }
    }
}
