/*
 * Builds an SSLSocketFactory whose trust rests on one CA certificate read from a stream. The
 * certificate goes into an empty key store, a TrustManagerFactory is initialized from that store,
 * and its first trust manager is wrapped. A TLS SSLContext is then created from the wrapper. The
 * class is a lazily created singleton that holds no state besides its instance.
 */
package com.zenritec.rave.ife.request.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustedSslFactory {

    private static TrustedSslFactory instance = null;
    private TrustedSslFactory() {}

    /**
     * Singleton
     */
    public static TrustedSslFactory getInstance() {
        if (instance == null)
            instance = new TrustedSslFactory();
        return instance;
    }

    /**
     * Wraps the first X509TrustManager of the given array, delegating all checks to it.
     */
    private TrustManager[] wrapTrustManagers(TrustManager[] trustManagers) {
        // The first manager must be an X509TrustManager, or the cast throws ClassCastException.
        // Each wrapper method forwards unchanged, so the wrapper accepts exactly what the wrapped
        // manager accepts.
        final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagers[0];

        return new TrustManager[] {
                new X509TrustManager() {

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain,
                                                   String authType) throws CertificateException {
                        defaultTrustManager.checkClientTrusted(chain, authType);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain,
                                                   String authType) throws CertificateException {
                        defaultTrustManager.checkServerTrusted(chain, authType);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return defaultTrustManager.getAcceptedIssuers();
                    }
                }
        };
    }

    /**
     * Creates a socket factory from the given key store type and given certificate file.
     *
     * @param keyStoreType
     *            key store type. If <code>null</code> or empty the default type will be used.
     * @param crtFile
     *            certificate authorities file to trust. It is closed after reading.
     */
    public SSLSocketFactory createSocketFactory(String keyStoreType, InputStream crtFile)
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        // load cert
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // generateCertificate reads a single certificate, PEM or DER, so if the stream holds
        // several, only the first is used.
        final Certificate ca = cf.generateCertificate(crtFile);
        crtFile.close();

        // create key store
        if (keyStoreType == null || keyStoreType.length()==0)
            keyStoreType = KeyStore.getDefaultType();
        final KeyStore trusted = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream initializes an empty store; setCertificateEntry throws
        // KeyStoreException on a store that was never loaded.
        trusted.load(null, null);

        // "ca" is the only entry, so server chains must lead to this certificate; the system's
        // default CAs are not included.
        trusted.setCertificateEntry("ca", ca);
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(trusted);

        // Wrap default TrustManager
        TrustManager[] trustManagers = wrapTrustManagers(tmf.getTrustManagers());

        // create ssl context
        final SSLContext ctx = SSLContext.getInstance("TLS");
        // With null key managers no client certificate is offered, and a null SecureRandom selects
        // the default source.
        ctx.init(null, trustManagers, null);

        return ctx.getSocketFactory();
    }
}
