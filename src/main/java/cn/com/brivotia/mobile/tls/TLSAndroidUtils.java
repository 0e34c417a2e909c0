/*
 * Builds TLS client settings for two HTTP stacks on Android: OkHttp client builders, and Apache
 * HttpClient 5 SSLConnectionSocketFactory objects. Each factory maps an SSL_PROTOCOL value to a
 * protocol name string and checks that the key material that value needs is present. It then hands
 * the protocol, trusted certificates and keys to inherited TLSUtils helpers, which build the
 * socket factory, SSL context and trust manager. The OkHttp variants also set connection specs:
 * the SM4/SM3 cipher-suite spec, OkHttp's MODERN_TLS, or both in a chosen order. Overloads differ
 * only in how client keys arrive: none, key-store paths, key-store streams, or an
 * ExternalCredentialedProvider. All methods are static and keep no state between calls.
 */
package cn.com.brivotia.mobile.tls;

import android.text.TextUtils;

import cn.com.brivotia.BuildConfig;
import cn.com.bouncycastle.tls.TLSUtils;
import cn.com.bouncycastle.tls.crypto.impl.external.ExternalCredentialedProvider;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;

/**
 * TLS Android工具类
 * <p>
 * Modern
 * TLS_ECC_WITH_SM4_SM3，TLS_ECDHE_WITH_SM4_SM3
 */
public class TLSAndroidUtils extends TLSUtils {

    /**
     * 创建okHttpClientBuilder
     *
     * @return OkHttpClient.Builder
     */
    public static OkHttpClient.Builder createOkHttpClientBuilder(SSL_PROTOCOL sslProtocol,
                                                                 boolean isOkHttp4,
                                                                 boolean ignoreHostnameVerifier,
                                                                 String[] trustCerts) throws GeneralSecurityException, IOException {
        // A new builder on each call, so the caller can keep configuring it before build() without
        // affecting other clients.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // Copies MODERN_TLS and then narrows it to the two SM4/SM3 suite names. The TLS version
        // string is TLSv1.1 when isOkHttp4 is true and GMTLSv1.1 when it is false; the flag
        // changes nothing else.
        ConnectionSpec gmConnectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(new String[]{isOkHttp4 ? "TLSv1.1" : "GMTLSv1.1"})
                .cipherSuites(new String[]{"TLS_ECC_WITH_SM4_SM3", "TLS_ECDHE_WITH_SM4_SM3"})
                .build();
        // Used unchanged, so this spec carries OkHttp's own default suite and version lists.
        ConnectionSpec gjConnectionSpec = ConnectionSpec.MODERN_TLS;
        // Starts as null because the default branch assigns nothing, and Java requires a definite
        // value before the call below.
        String protocol = null;
        List<ConnectionSpec> connectionSpecs = new ArrayList<>();
        // The order of specs in the list matters. OkHttp uses the first spec compatible with the
        // socket and may retry with a later one after a handshake failure. So GMThenGJ offers the
        // SM4/SM3 spec first, and GJThenGM offers MODERN_TLS first; both mixed values use the
        // MIXTLS protocol name.
        switch (sslProtocol) {
            case GM:
                protocol = "GMTLSv1.1";
                connectionSpecs.add(gmConnectionSpec);
                break;
            case GJ:
                protocol = "TLSv1";
                connectionSpecs.add(gjConnectionSpec);
                break;
            case GMThenGJ:
                protocol = "MIXTLS";
                connectionSpecs.add(gmConnectionSpec);
                connectionSpecs.add(gjConnectionSpec);
                break;
            case GJThenGM:
                protocol = "MIXTLS";
                connectionSpecs.add(gjConnectionSpec);
                connectionSpecs.add(gmConnectionSpec);
                break;
            default:
                break;
        }
        // The socket factory and the trust manager come from two separate inherited helper calls,
        // both given the same trustCerts. OkHttp takes them as a pair and uses the trust manager
        // when it handles certificate chains.
        SSLSocketFactory sslSocketFactory = createSSLSocketFactory(protocol, trustCerts);
        // The cast throws ClassCastException if the helper returns a trust manager that is not an
        // X509TrustManager.
        X509TrustManager trustManager = (X509TrustManager) createTrustManager(trustCerts);
        // connectionSpecs replaces OkHttp's default spec list, so only the specs chosen above are
        // offered.
        okHttpClientBuilder.sslSocketFactory(sslSocketFactory, trustManager)
                .connectionSpecs(connectionSpecs);
        // When the flag is false the builder keeps OkHttp's default hostname verifier; when true,
        // the inherited createDefaultHostNameVerifier result replaces it.
        if (ignoreHostnameVerifier) {
            okHttpClientBuilder.hostnameVerifier(createDefaultHostNameVerifier());
        }
        return okHttpClientBuilder;
    }


    /**
     * 创建okHttpClientBuilder
     *
     * @return OkHttpClient.Builder
     */
    public static OkHttpClient.Builder createOkHttpClientBuilder(SSL_PROTOCOL sslProtocol,
                                                                 boolean isOkHttp4,
                                                                 boolean ignoreHostnameVerifier,
                                                                 String[] trustCerts,
                                                                 String signKeyStorePath,
                                                                 String signKeyStorePasswd,
                                                                 String signKeyPasswd,
                                                                 String encKeyStorePath,
                                                                 String encKeyStorePasswd,
                                                                 String encKeyPasswd) throws GeneralSecurityException, IOException {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        ConnectionSpec gmConnectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(new String[]{isOkHttp4 ? "TLSv1.1" : "GMTLSv1.1"})
                .cipherSuites(new String[]{"TLS_ECC_WITH_SM4_SM3", "TLS_ECDHE_WITH_SM4_SM3"})
                .build();
        ConnectionSpec gjConnectionSpec = ConnectionSpec.MODERN_TLS;
        // Left unassigned here; each switch branch either assigns it or throws, and the compiler
        // enforces this.
        String protocol;
        List<ConnectionSpec> connectionSpecs = new ArrayList<>();
        // Unlike the overload without keys, this one accepts only GM and GJ. The mixed values fall
        // to default and throw before any factory or trust manager is built.
        switch (sslProtocol) {
            case GM:
                protocol = "GMTLSv1.1";
                connectionSpecs.add(gmConnectionSpec);
                // TextUtils.isEmpty is true for null or zero-length text, so all six path and
                // password values must be non-empty. For example, GM with an empty encKeyPasswd
                // throws here.
                if (TextUtils.isEmpty(signKeyStorePath)
                        || TextUtils.isEmpty(signKeyStorePasswd)
                        || TextUtils.isEmpty(signKeyPasswd)
                        || TextUtils.isEmpty(encKeyStorePath)
                        || TextUtils.isEmpty(encKeyStorePasswd)
                        || TextUtils.isEmpty(encKeyPasswd)) {
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                break;
            case GJ:
                protocol = "TLSv1";
                connectionSpecs.add(gjConnectionSpec);
                // Only the three signing values are checked; the enc values may be empty or null
                // and are still passed on unchanged.
                if (TextUtils.isEmpty(signKeyStorePath)
                        || TextUtils.isEmpty(signKeyStorePasswd)
                        || TextUtils.isEmpty(signKeyPasswd)) {
                    throw new GeneralSecurityException("sign keystore params must mot null");
                }
                break;
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }
        // All six key values go to the inherited helper in sign-then-enc order, along with
        // protocol and trustCerts.
        SSLSocketFactory sslSocketFactory = createSSLSocketFactory(protocol, trustCerts, signKeyStorePath, signKeyStorePasswd, signKeyPasswd, encKeyStorePath, encKeyStorePasswd, encKeyPasswd);
        X509TrustManager trustManager = (X509TrustManager) createTrustManager(trustCerts);
        okHttpClientBuilder.sslSocketFactory(sslSocketFactory, trustManager)
                .connectionSpecs(connectionSpecs);
        if (ignoreHostnameVerifier) {
            okHttpClientBuilder.hostnameVerifier(createDefaultHostNameVerifier());
        }
        return okHttpClientBuilder;
    }


    /**
     * 创建okHttpClientBuilder
     *
     * @return OkHttpClient.Builder
     */
    public static OkHttpClient.Builder createOkHttpClientBuilder(SSL_PROTOCOL sslProtocol,
                                                                 boolean isOkHttp4,
                                                                 boolean ignoreHostnameVerifier,
                                                                 String[] trustCerts,
                                                                 InputStream signKeyStorePath,
                                                                 String signKeyStorePasswd,
                                                                 String signKeyPasswd,
                                                                 InputStream encKeyStorePath,
                                                                 String encKeyStorePasswd,
                                                                 String encKeyPasswd) throws GeneralSecurityException, IOException {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        ConnectionSpec gmConnectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(new String[]{isOkHttp4 ? "TLSv1.1" : "GMTLSv1.1"})
                .cipherSuites(new String[]{"TLS_ECC_WITH_SM4_SM3", "TLS_ECDHE_WITH_SM4_SM3"})
                .build();
        ConnectionSpec gjConnectionSpec = ConnectionSpec.MODERN_TLS;
        String protocol;
        List<ConnectionSpec> connectionSpecs = new ArrayList<>();
        switch (sslProtocol) {
            case GM:
                protocol = "GMTLSv1.1";
                connectionSpecs.add(gmConnectionSpec);
                // The streams are only null-checked here, never read, so a non-null stream passes
                // whatever its contents. The password strings still go through the isEmpty check.
                if (null == signKeyStorePath
                        || TextUtils.isEmpty(signKeyStorePasswd)
                        || TextUtils.isEmpty(signKeyPasswd)
                        || null == encKeyStorePath
                        || TextUtils.isEmpty(encKeyStorePasswd)
                        || TextUtils.isEmpty(encKeyPasswd)) {
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                break;
            case GJ:
                protocol = "TLSv1";
                connectionSpecs.add(gjConnectionSpec);
                // As in the path overload, only the signing stream and its two passwords are
                // required for GJ; encKeyStorePath may be null.
                if (null == signKeyStorePath
                        || TextUtils.isEmpty(signKeyStorePasswd)
                        || TextUtils.isEmpty(signKeyPasswd)) {
                    throw new GeneralSecurityException("sign keystore params must mot null");
                }
                break;
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }
        // The streams are handed on as given; this method itself neither reads nor closes them.
        SSLSocketFactory sslSocketFactory = createSSLSocketFactory(protocol, trustCerts, signKeyStorePath, signKeyStorePasswd, signKeyPasswd, encKeyStorePath, encKeyStorePasswd, encKeyPasswd);
        X509TrustManager trustManager = (X509TrustManager) createTrustManager(trustCerts);
        okHttpClientBuilder.sslSocketFactory(sslSocketFactory, trustManager)
                .connectionSpecs(connectionSpecs);
        if (ignoreHostnameVerifier) {
            okHttpClientBuilder.hostnameVerifier(createDefaultHostNameVerifier());
        }
        return okHttpClientBuilder;
    }


    /**
     * 创建okHttpClientBuilder 用于外置密钥容器
     *
     * @param sslProtocol                 协议
     * @param ignoreHostnameVerifier      是否忽略hostname校验
     * @param trustCerts                  信任证书列表
     * @param externalCredentialedProvider 外置密钥容器
     */
    public static OkHttpClient.Builder createOkHttpClientBuilder(SSL_PROTOCOL sslProtocol,
                                                                 boolean isOkHttp4,
                                                                 boolean ignoreHostnameVerifier,
                                                                 String[] trustCerts,
                                                                 ExternalCredentialedProvider externalCredentialedProvider) throws GeneralSecurityException, IOException {

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        ConnectionSpec gmConnectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(new String[]{isOkHttp4 ? "TLSv1.1" : "GMTLSv1.1"})
                .cipherSuites(new String[]{"TLS_ECC_WITH_SM4_SM3", "TLS_ECDHE_WITH_SM4_SM3"})
                .build();
        // No MODERN_TLS spec is built in this overload, because only GM is accepted below.
        List<ConnectionSpec> connectionSpecs = new ArrayList<>();
        String protocol;
        // An external provider works only with GM. Any other value, mixed values included, throws
        // before the provider is checked.
        if (sslProtocol == SSL_PROTOCOL.GM) {
            protocol = "GMTLSv1.1";
            connectionSpecs.add(gmConnectionSpec);
            // A null provider is rejected here, because it is the only credential argument passed
            // to the socket-factory helper in this path.
            if (null == externalCredentialedProvider) {
                throw new GeneralSecurityException("externalCredentialedProvider params must mot null");
            }
        } else {
            throw new GeneralSecurityException("unsupported protocol");
        }
        // No key-store arguments exist in this path; protocol, trustCerts and the provider are the
        // whole input to the helper.
        SSLSocketFactory sslSocketFactory = createSSLSocketFactory(
                protocol,
                trustCerts,
                externalCredentialedProvider);
        X509TrustManager trustManager = (X509TrustManager) createTrustManager(trustCerts);
        okHttpClientBuilder.sslSocketFactory(sslSocketFactory, trustManager)
                .connectionSpecs(connectionSpecs);
        if (ignoreHostnameVerifier) {
            okHttpClientBuilder.hostnameVerifier(createDefaultHostNameVerifier());
        }
        return okHttpClientBuilder;
    }

    /**
     * create OkHttp ConnectionSpec List
     */
    public static List<ConnectionSpec> createOkHttpConnectionSpecs(boolean isOkHttp4) {
        // Built the same way as the spec inside each OkHttp builder method, so callers configuring
        // their own client get the same SM4/SM3 spec.
        ConnectionSpec gmConnectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(new String[]{isOkHttp4 ? "TLSv1.1" : "GMTLSv1.1"})
                .cipherSuites(new String[]{"TLS_ECC_WITH_SM4_SM3", "TLS_ECDHE_WITH_SM4_SM3"})
                .build();
        ConnectionSpec gjConnectionSpec = ConnectionSpec.MODERN_TLS;
        // Arrays.asList gives a fixed-size list: add or remove throws
        // UnsupportedOperationException, while set works. The order matches the GMThenGJ case,
        // with the SM4/SM3 spec first.
        return Arrays.asList(gmConnectionSpec, gjConnectionSpec);
    }


    /**
     * 创建httpClientBuilder.setSSLSocketFactory
     */
    public static SSLConnectionSocketFactory createHttpClientConnectionManagerBuilder(
            SSL_PROTOCOL sslProtocol,
            boolean ignoreHostnameVerifier,
            String[] trustCerts
    ) throws GeneralSecurityException, IOException {
        String protocol;
        // Here GJ maps to TLSv1.1, while the OkHttp overloads map GJ to TLSv1. The mixed values
        // throw, since only one SSL context is built.
        switch (sslProtocol) {
            case GM:
                protocol = "GMTLSv1.1";
                break;
            case GJ:
                protocol = "TLSv1.1";
                break;
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }
        // The SSL context is the only TLS input given to the builder. No cipher-suite or
        // TLS-version list is set, so the builder's defaults apply to those.
        SSLConnectionSocketFactoryBuilder sslConnectionSocketFactoryBuilder = SSLConnectionSocketFactoryBuilder.create().setSslContext(createSSLContext(protocol, trustCerts));
        if (ignoreHostnameVerifier) {
            // NoopHostnameVerifier accepts every host name. When the flag is false, the builder's
            // default verifier matches the server certificate against the host.
            sslConnectionSocketFactoryBuilder.setHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        return sslConnectionSocketFactoryBuilder.build();
    }


    /**
     * 创建httpClientBuilder.setSSLSocketFactory
     *
     * @return SSLConnectionSocketFactory
     */
    public static SSLConnectionSocketFactory createHttpClientConnectionManagerBuilder(
            SSL_PROTOCOL sslProtocol,
            boolean ignoreHostnameVerifier,
            String[] trustCerts,
            String signKeyStorePath,
            String signKeyStorePasswd,
            String signKeyPasswd,
            String encKeyStorePath,
            String encKeyStorePasswd,
            String encKeyPasswd) throws GeneralSecurityException, IOException {
        String protocol;
        switch (sslProtocol) {
            case GM:
                protocol = "GMTLSv1.1";
                // Same six-value rule as the OkHttp path overload: null or empty text in any of
                // them throws for GM.
                if (TextUtils.isEmpty(signKeyStorePath)
                        || TextUtils.isEmpty(signKeyStorePasswd)
                        || TextUtils.isEmpty(signKeyPasswd)
                        || TextUtils.isEmpty(encKeyStorePath)
                        || TextUtils.isEmpty(encKeyStorePasswd)
                        || TextUtils.isEmpty(encKeyPasswd)) {
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                break;
            case GJ:
                protocol = "TLSv1.1";
                // Only the signing values are checked for GJ; the enc values are passed on even
                // when empty.
                if (TextUtils.isEmpty(signKeyStorePath)
                        || TextUtils.isEmpty(signKeyStorePasswd)
                        || TextUtils.isEmpty(signKeyPasswd)) {
                    throw new GeneralSecurityException("sign keystore params must mot null");
                }
                break;
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }
        // The key material goes into createSSLContext rather than a socket-factory helper, because
        // the HttpClient builder takes an SSLContext.
        SSLConnectionSocketFactoryBuilder sslConnectionSocketFactoryBuilder = SSLConnectionSocketFactoryBuilder.create()
                .setSslContext(createSSLContext(protocol
                        , trustCerts
                        , signKeyStorePath
                        , signKeyStorePasswd
                        , signKeyPasswd
                        , encKeyStorePath
                        , encKeyStorePasswd
                        , encKeyPasswd));
        // The flag is checked after the context is built, so bad key input fails first, whatever
        // the flag.
        if (ignoreHostnameVerifier) {
            sslConnectionSocketFactoryBuilder.setHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        return sslConnectionSocketFactoryBuilder.build();
    }


    /**
     * 创建httpClientBuilder.setSSLSocketFactory
     *
     * @return SSLConnectionSocketFactory
     */
    public static SSLConnectionSocketFactory createHttpClientConnectionManagerBuilder(
            SSL_PROTOCOL sslProtocol,
            boolean ignoreHostnameVerifier,
            String[] trustCerts,
            InputStream signKeyStorePath,
            String signKeyStorePasswd,
            String signKeyPasswd,
            InputStream encKeyStorePath,
            String encKeyStorePasswd,
            String encKeyPasswd) throws GeneralSecurityException, IOException {
        String protocol;
        switch (sslProtocol) {
            case GM:
                protocol = "GMTLSv1.1";
                // Streams are only null-checked, never read here, and the password rules are the
                // same as in the path version.
                if (null == signKeyStorePath
                        || TextUtils.isEmpty(signKeyStorePasswd)
                        || TextUtils.isEmpty(signKeyPasswd)
                        || null == encKeyStorePath
                        || TextUtils.isEmpty(encKeyStorePasswd)
                        || TextUtils.isEmpty(encKeyPasswd)) {
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                break;
            case GJ:
                protocol = "TLSv1.1";
                // GJ requires only the signing stream and its passwords; encKeyStorePath may be
                // null.
                if (null == signKeyStorePath
                        || TextUtils.isEmpty(signKeyStorePasswd)
                        || TextUtils.isEmpty(signKeyPasswd)) {
                    throw new GeneralSecurityException("sign keystore params must mot null");
                }
                break;
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }
        // The streams are passed on as given; nothing here reads or closes them.
        SSLConnectionSocketFactoryBuilder sslConnectionSocketFactoryBuilder = SSLConnectionSocketFactoryBuilder.create()
                .setSslContext(createSSLContext(protocol
                        , trustCerts
                        , signKeyStorePath
                        , signKeyStorePasswd
                        , signKeyPasswd
                        , encKeyStorePath
                        , encKeyStorePasswd
                        , encKeyPasswd));
        if (ignoreHostnameVerifier) {
            sslConnectionSocketFactoryBuilder.setHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        return sslConnectionSocketFactoryBuilder.build();
    }

    /**
     * 创建httpClientBuilder.setSSLSocketFactory
     * 用于外置密钥容器
     *
     * @param sslProtocol                 协议
     * @param ignoreHostnameVerifier      是否忽略hostname校验
     * @param trustCerts                  信任证书列表
     * @param externalCredentialedProvider 外置密钥容器
     * @return SSLConnectionSocketFactory
     */
    public static SSLConnectionSocketFactory createHttpClientConnectionManagerBuilder(
            SSL_PROTOCOL sslProtocol,
            boolean ignoreHostnameVerifier,
            String[] trustCerts,
            ExternalCredentialedProvider externalCredentialedProvider) throws GeneralSecurityException, IOException {
        String protocol;
        // Only GM is allowed with an external provider; other values throw before the provider is
        // checked.
        if (sslProtocol == SSL_PROTOCOL.GM) {
            protocol = "GMTLSv1.1";
            if (null == externalCredentialedProvider) {
                throw new GeneralSecurityException("externalCredentialedProvider params must mot null");
            }
        } else {
            throw new GeneralSecurityException("unsupported protocol");
        }
        // The provider replaces all key-store parameters as the credential input to the context
        // helper.
        SSLConnectionSocketFactoryBuilder sslConnectionSocketFactoryBuilder = SSLConnectionSocketFactoryBuilder.create()
                .setSslContext(createSSLContext(protocol
                        , trustCerts
                        , externalCredentialedProvider));
        // Same rule as the other HttpClient overloads: NoopHostnameVerifier applies only when the
        // flag is true.
        if (ignoreHostnameVerifier) {
            sslConnectionSocketFactoryBuilder.setHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        return sslConnectionSocketFactoryBuilder.build();
    }

    /**
     * 工具包版本
     */
    public static String version() {
        // Returns the versionName compiled into this library's BuildConfig, so the value is fixed
        // when the library is built and does not change at runtime.
        return BuildConfig.VERSION_NAME;
    }
}
