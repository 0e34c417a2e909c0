/*
 * Stand-in for the GM TLS provider's TLSUtils, which is outside code that no registry serves.
 * Nothing served speaks GM TLS, so every protocol name ("GMTLSv1.1", "TLSv1", "TLSv1.1",
 * "MIXTLS") gets the JDK's own TLS context: no GM handshake and no SM2/SM3/SM4 cipher suites.
 * Trust comes from the PEM certificates given (the system's when there are none), client keys
 * from the keystores or from the external key container.
 */
package cn.com.bouncycastle.tls;

import cn.com.bouncycastle.tls.crypto.impl.external.ExternalCredentialedProvider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Every public overload ends in the private createSSLContext, which pairs the key managers it is
 * given (none, loaded from the sign and optional enc keystores, or taken from the external
 * provider) with the single trust manager built by createTrustManager, and the socket factory
 * methods return that context's factory.
 */
public class TLSUtils {

    public enum SSL_PROTOCOL {
        GM, GJ, GMThenGJ, GJThenGM
    }

    public static SSLContext createSSLContext(String protocol, String[] trustCerts)
            throws GeneralSecurityException, IOException {
        return createSSLContext(protocol, trustCerts, (KeyManager[]) null);
    }

    public static SSLContext createSSLContext(String protocol, String[] trustCerts,
                                              String signKeyStorePath, String signKeyStorePasswd, String signKeyPasswd,
                                              String encKeyStorePath, String encKeyStorePasswd, String encKeyPasswd)
            throws GeneralSecurityException, IOException {
        try (InputStream sign = new FileInputStream(signKeyStorePath);
             InputStream enc = isEmpty(encKeyStorePath) ? null : new FileInputStream(encKeyStorePath)) {
            return createSSLContext(protocol, trustCerts, sign, signKeyStorePasswd, signKeyPasswd,
                    enc, encKeyStorePasswd, encKeyPasswd);
        }
    }

    public static SSLContext createSSLContext(String protocol, String[] trustCerts,
                                              InputStream signKeyStore, String signKeyStorePasswd, String signKeyPasswd,
                                              InputStream encKeyStore, String encKeyStorePasswd, String encKeyPasswd)
            throws GeneralSecurityException, IOException {
        KeyManager[] sign = loadKeyManagers(signKeyStore, signKeyStorePasswd, signKeyPasswd);
        if (null == encKeyStore) {
            return createSSLContext(protocol, trustCerts, sign);
        }
        // JDK TLS presents the first key manager's key: the sign keystore's.
        KeyManager[] enc = loadKeyManagers(encKeyStore, encKeyStorePasswd, encKeyPasswd);
        KeyManager[] both = new KeyManager[sign.length + enc.length];
        System.arraycopy(sign, 0, both, 0, sign.length);
        System.arraycopy(enc, 0, both, sign.length, enc.length);
        return createSSLContext(protocol, trustCerts, both);
    }

    public static SSLContext createSSLContext(String protocol, String[] trustCerts,
                                              ExternalCredentialedProvider externalCredentialedProvider)
            throws GeneralSecurityException, IOException {
        return createSSLContext(protocol, trustCerts, externalCredentialedProvider.getKeyManagers());
    }

    public static SSLSocketFactory createSSLSocketFactory(String protocol, String[] trustCerts)
            throws GeneralSecurityException, IOException {
        return createSSLContext(protocol, trustCerts).getSocketFactory();
    }

    public static SSLSocketFactory createSSLSocketFactory(String protocol, String[] trustCerts,
                                                          String signKeyStorePath, String signKeyStorePasswd, String signKeyPasswd,
                                                          String encKeyStorePath, String encKeyStorePasswd, String encKeyPasswd)
            throws GeneralSecurityException, IOException {
        return createSSLContext(protocol, trustCerts, signKeyStorePath, signKeyStorePasswd, signKeyPasswd,
                encKeyStorePath, encKeyStorePasswd, encKeyPasswd).getSocketFactory();
    }

    public static SSLSocketFactory createSSLSocketFactory(String protocol, String[] trustCerts,
                                                          InputStream signKeyStore, String signKeyStorePasswd, String signKeyPasswd,
                                                          InputStream encKeyStore, String encKeyStorePasswd, String encKeyPasswd)
            throws GeneralSecurityException, IOException {
        return createSSLContext(protocol, trustCerts, signKeyStore, signKeyStorePasswd, signKeyPasswd,
                encKeyStore, encKeyStorePasswd, encKeyPasswd).getSocketFactory();
    }

    public static SSLSocketFactory createSSLSocketFactory(String protocol, String[] trustCerts,
                                                          ExternalCredentialedProvider externalCredentialedProvider)
            throws GeneralSecurityException, IOException {
        return createSSLContext(protocol, trustCerts, externalCredentialedProvider).getSocketFactory();
    }

    /**
     * A trust manager for the PEM certificates given, or the system's when there are none.
     */
    public static TrustManager createTrustManager(String[] trustCerts) throws GeneralSecurityException, IOException {
        KeyStore trustStore = null;
        if (null != trustCerts && trustCerts.length > 0) {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            int index = 0;
            for (String pem : trustCerts) {
                InputStream in = new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII));
                for (Certificate certificate : certificateFactory.generateCertificates(in)) {
                    trustStore.setCertificateEntry("trust" + index++, certificate);
                }
            }
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        return trustManagerFactory.getTrustManagers()[0];
    }

    /**
     * Accepts every host name; used only when the caller asks to ignore host names.
     */
    public static HostnameVerifier createDefaultHostNameVerifier() {
        return (hostname, session) -> true;
    }

    private static SSLContext createSSLContext(String protocol, String[] trustCerts, KeyManager[] keyManagers)
            throws GeneralSecurityException, IOException {
        // Every name the callers give, GM ones included, gets the JDK's own TLS.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, new TrustManager[]{createTrustManager(trustCerts)}, null);
        return sslContext;
    }

    private static KeyManager[] loadKeyManagers(InputStream keyStoreStream, String keyStorePasswd, String keyPasswd)
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(keyStoreStream, keyStorePasswd.toCharArray());
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, keyPasswd.toCharArray());
        return keyManagerFactory.getKeyManagers();
    }

    private static boolean isEmpty(String value) {
        return null == value || value.isEmpty();
    }
}
