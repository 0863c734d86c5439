package com.ca.devtest.vse.manager.client;

/**
 * The virtual service's own keystore, sent as the sslConfig of a v3 create call.
 */
public class VsSSLConfig {

    private final String keystoreFile;
    private final String keystorePassword;
    private final String keyAlias;
    private final String keyPassword;

    public VsSSLConfig(String keystoreFile, String keystorePassword, String keyAlias, String keyPassword) {
        this.keystoreFile = keystoreFile;
        this.keystorePassword = keystorePassword;
        this.keyAlias = keyAlias;
        this.keyPassword = keyPassword;
    }
}
