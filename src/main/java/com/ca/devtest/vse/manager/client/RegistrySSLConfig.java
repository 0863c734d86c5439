package com.ca.devtest.vse.manager.client;

/**
 * The trust store, of the JVM's default keystore type, that the client trusts the registry's
 * certificate from.
 */
public class RegistrySSLConfig {

    private final String trustStorePath;
    private final String trustStorePassword;

    public RegistrySSLConfig(String trustStorePath, String trustStorePassword) {
        this.trustStorePath = trustStorePath;
        this.trustStorePassword = trustStorePassword;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }
}
