/*
 * Wraps the platform's default X509 trust manager and forwards every check and the issuer list to
 * it, so certificates are judged exactly as the system trust store judges them.
 */
package com.melnevan.vxmobility.vxobjects.https;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks server certificates against the platform's trusted authorities, as the app's other
 * HTTPS requests do.
 */
public class MyTrustManager implements X509TrustManager {

    private final X509TrustManager platform;

    public MyTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system's default trusted certificates.
        factory.init((KeyStore) null);
        // Takes the first manager as the X509 one; a factory returning another type first would
        // fail here with ClassCastException.
        platform = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
