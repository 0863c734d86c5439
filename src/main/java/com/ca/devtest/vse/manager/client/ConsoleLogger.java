package com.ca.devtest.vse.manager.client;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Logs each HTTP exchange on the console: the request line and the answer's code, no headers, so
 * the credentials are not printed.
 */
public class ConsoleLogger {

    private static final ConsoleLogger INSTANCE = new ConsoleLogger();

    private final HttpLoggingInterceptor loggingInterceptor =
            new HttpLoggingInterceptor(message -> System.out.println(message)).setLevel(HttpLoggingInterceptor.Level.BASIC);

    public static ConsoleLogger getInstance() {
        return INSTANCE;
    }

    public HttpLoggingInterceptor getLoggingInterceptor() {
        return loggingInterceptor;
    }
}
