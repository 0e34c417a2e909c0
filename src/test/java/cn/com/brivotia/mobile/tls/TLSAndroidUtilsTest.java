/*
 * Tests TLSAndroidUtils' OkHttp and Apache HttpClient builders against a MockWebServer that serves
 * HTTPS with certificates generated for the test class. Each test calls start to bring the server
 * up, builds a client for one SSL_PROTOCOL with TRUST as the trusted certificates, and compares
 * the "code body" text from one of the two get helpers. The client-certificate tests make the
 * server require CLIENT; its key is packed into a PKCS12 keystore and handed over as a file path,
 * a stream or an external key-manager provider. The remaining tests check the exact refusal
 * messages, and that a certificate for another host name passes only when host names are ignored.
 */
package cn.com.brivotia.mobile.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import cn.com.bouncycastle.tls.TLSUtils.SSL_PROTOCOL;
import cn.com.bouncycastle.tls.crypto.impl.external.ExternalCredentialedProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The TLS client jobs, against a local HTTPS server.
 */
@RunWith(RobolectricTestRunner.class)
public class TLSAndroidUtilsTest {

    /**
     * Self-signed certificates made once per class. LOCALHOST carries the name localhost, which
     * the tests expect the server URL to use. OTHER_HOST names a different host, so a client that
     * checks host names must reject it even when the certificate itself is trusted.
     */
    private static final HeldCertificate LOCALHOST = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private static final HeldCertificate OTHER_HOST = new HeldCertificate.Builder().addSubjectAlternativeName("other.example").build();
    /**
     * The client identity: a common name and no host name. The server trusts it only when start is
     * called with clientAuth.
     */
    private static final HeldCertificate CLIENT = new HeldCertificate.Builder().commonName("client").build();
    /**
     * The PEM text of LOCALHOST, passed as the trusted-certificate list to every factory. Trust
     * rests on that exact self-signed certificate, so no system roots are involved.
     */
    private static final String[] TRUST = {LOCALHOST.certificatePem()};

    /**
     * Gives each test an empty folder and deletes it afterwards, so client.p12 can be created
     * again in every test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each test, so every test gets its own server and port.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws IOException {
        // Shuts the server down after each test so its port and threads do not outlive the test.
        server.shutdown();
    }

    /** Starts the server with the given certificate; with client auth it trusts only CLIENT. */
    private String start(HeldCertificate certificate, boolean clientAuth) throws IOException {
        // The server always presents the given certificate. Client authentication adds CLIENT as
        // the only trusted client and makes the handshake fail when no client certificate is sent.
        HandshakeCertificates.Builder handshake = new HandshakeCertificates.Builder().heldCertificate(certificate);
        if (clientAuth) {
            handshake.addTrustedCertificate(CLIENT.certificate());
            server.requireClientAuth();
        }
        // The second argument false serves HTTPS directly rather than as a tunnelling proxy.
        server.useHttps(handshake.build().sslSocketFactory(), false);
        // Ten canned "hello" answers, more than any test uses, because some tests send several
        // requests to one server.
        for (int i = 0; i < 10; i++) {
            server.enqueue(new MockResponse().setBody("hello"));
        }
        server.start();
        return server.url("/").toString();
    }

    private static String get(OkHttpClient client, String url) throws IOException {
        // Try-with-resources closes the response and frees its connection. A success yields, for
        // example, "200 hello".
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code() + " " + response.body().string();
        }
    }

    private static String get(SSLConnectionSocketFactory factory, String url) throws IOException {
        // Builds a fresh client whose pooling connection manager uses the given socket factory,
        // and closes it on return. The response handler reads the entity inside execute, so the
        // body is consumed before the client is closed.
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(
                PoolingHttpClientConnectionManagerBuilder.create().setSSLSocketFactory(factory).build()).build()) {
            return client.execute(new HttpGet(url), response -> response.getCode() + " " + EntityUtils.toString(response.getEntity()));
        }
    }

    /**
     * An in-memory PKCS12 keystore holding CLIENT's private key and certificate under the alias
     * "client". The store password is "storepass" and the key password is "keypass", and the
     * credential tests pass them in that order.
     */
    private byte[] clientKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", CLIENT.keyPair().getPrivate(), "keypass".toCharArray(), new Certificate[]{CLIENT.certificate()});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, "storepass".toCharArray());
        return out.toByteArray();
    }

    /**
     * Writes the keystore to client.p12 for the overloads that take a file path. Calling it twice
     * in one test would fail, because TemporaryFolder.newFile refuses an existing name.
     */
    private String clientKeyStoreFile() throws Exception {
        File file = folder.newFile("client.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(clientKeyStore());
        }
        return file.getPath();
    }

    /**
     * Returns a new stream on each call, since a stream can be read only once.
     */
    private InputStream clientKeyStoreStream() throws Exception {
        return new ByteArrayInputStream(clientKeyStore());
    }

    /**
     * An external provider that builds key managers from the same PKCS12 keystore. Any failure is
     * wrapped so that only GeneralSecurityException leaves the lambda.
     */
    private final ExternalCredentialedProvider container = () -> {
        try {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(clientKeyStoreStream(), "storepass".toCharArray());
            factory.init(keyStore, "keypass".toCharArray());
            return factory.getKeyManagers();
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
    };

    @Test
    public void okHttpClientTrustsGivenCertificates() throws Exception {
        String url = start(LOCALHOST, false);
        // Each of these three protocols must complete a request. The protocol name serves as the
        // assertion message, so a failure shows which protocol failed.
        for (SSL_PROTOCOL protocol : new SSL_PROTOCOL[]{SSL_PROTOCOL.GJ, SSL_PROTOCOL.GMThenGJ, SSL_PROTOCOL.GJThenGM}) {
            OkHttpClient client = TLSAndroidUtils.createOkHttpClientBuilder(protocol, true, false, TRUST).build();
            assertEquals(protocol.name(), "200 hello", get(client, url));
        }
        // The GM-only client is not connected here. The test checks only its single
        // ConnectionSpec, whose first cipher suite must be TLS_ECC_WITH_SM4_SM3.
        OkHttpClient gm = TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GM, true, false, TRUST).build();
        assertEquals(1, gm.connectionSpecs().size());
        assertEquals("TLS_ECC_WITH_SM4_SM3", gm.connectionSpecs().get(0).cipherSuites().get(0).javaName());
    }

    @Test
    public void okHttpClientPresentsClientKeyStore() throws Exception {
        // The server demands a client certificate. The same keystore is offered first as a file
        // path and then as a stream, with null for the three encryption-keystore arguments, which
        // GJ is expected to accept.
        String url = start(LOCALHOST, true);
        OkHttpClient fromFile = TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GJ, true, false, TRUST,
                clientKeyStoreFile(), "storepass", "keypass", null, null, null).build();
        assertEquals("200 hello", get(fromFile, url));
        OkHttpClient fromStream = TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GJ, true, false, TRUST,
                clientKeyStoreStream(), "storepass", "keypass", null, null, null).build();
        assertEquals("200 hello", get(fromStream, url));
    }

    @Test
    public void okHttpClientPresentsExternalContainer() throws Exception {
        String url = start(LOCALHOST, true);
        OkHttpClient client = TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GM, true, false, TRUST, container).build();
        // OkHttp can't negotiate the GM-only spec over JDK sockets, so the client's factory is used directly.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // The connection uses the client's SSLSocketFactory but none of OkHttp's connection specs,
        // so only the external container's key managers and the trust list are tested here.
        connection.setSSLSocketFactory(client.sslSocketFactory());
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void connectionSpecsAreGmThenModern() {
        // With true, the list is expected to hold the GM spec first (its first TLS version is
        // TLSv1.1), then OkHttp's own MODERN_TLS instance, which assertSame checks by identity.
        List<ConnectionSpec> specs = TLSAndroidUtils.createOkHttpConnectionSpecs(true);
        assertEquals("TLSv1.1", specs.get(0).tlsVersions().get(0).javaName());
        assertSame(ConnectionSpec.MODERN_TLS, specs.get(1));
    }

    @Test
    public void httpClientTrustsGivenCertificates() throws Exception {
        String url = start(LOCALHOST, false);
        // The argument false leaves host-name checks on. Both GM and GJ factories are expected to
        // reach the server with only TRUST.
        assertEquals("200 hello", get(TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GM, false, TRUST), url));
        assertEquals("200 hello", get(TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GJ, false, TRUST), url));
    }

    @Test
    public void httpClientPresentsClientKeyStores() throws Exception {
        String url = start(LOCALHOST, true);
        String path = clientKeyStoreFile();
        // GM receives both a signing and an encryption keystore, here the same file. GJ receives
        // only a signing stream, with nulls for the encryption keystore.
        assertEquals("200 hello", get(TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GM, false, TRUST,
                path, "storepass", "keypass", path, "storepass", "keypass"), url));
        assertEquals("200 hello", get(TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GJ, false, TRUST,
                clientKeyStoreStream(), "storepass", "keypass", null, null, null), url));
    }

    @Test
    public void httpClientPresentsExternalContainer() throws Exception {
        String url = start(LOCALHOST, true);
        assertEquals("200 hello", get(TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GM, false, TRUST, container), url));
    }

    @Test
    public void missingCredentialsAndUnsupportedProtocolsAreRefused() throws Exception {
        // Each refusal must be a GeneralSecurityException with exactly this message: GM through
        // OkHttp without an encryption keystore; GJ with a null signing stream; mixed protocols
        // with client keystores; GJ with an external container; and GM with a null container. The
        // cast (InputStream) null selects the stream overload.
        String path = clientKeyStoreFile();
        assertEquals("keystore params must mot null", assertThrows(GeneralSecurityException.class, () ->
                TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GM, true, false, TRUST,
                        path, "storepass", "keypass", null, null, null)).getMessage());
        assertEquals("sign keystore params must mot null", assertThrows(GeneralSecurityException.class, () ->
                TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GJ, false, TRUST,
                        (InputStream) null, "storepass", "keypass", null, null, null)).getMessage());
        assertEquals("unsupported protocol", assertThrows(GeneralSecurityException.class, () ->
                TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GMThenGJ, true, false, TRUST,
                        clientKeyStoreStream(), "storepass", "keypass", null, null, null)).getMessage());
        assertEquals("unsupported protocol", assertThrows(GeneralSecurityException.class, () ->
                TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GJThenGM, false, TRUST)).getMessage());
        assertEquals("unsupported protocol", assertThrows(GeneralSecurityException.class, () ->
                TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GJ, true, false, TRUST, container)).getMessage());
        assertEquals("externalCredentialedProvider params must mot null", assertThrows(GeneralSecurityException.class, () ->
                TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GM, false, TRUST, null)).getMessage());
    }

    @Test
    public void otherHostNamePassesOnlyWhenIgnored() throws Exception {
        // The server presents OTHER_HOST and the client trusts exactly that certificate, so the
        // host-name check is the only thing that can fail. The flag that ignores host names is the
        // third argument for OkHttp and the second for HttpClient.
        String url = start(OTHER_HOST, false);
        String[] trust = {OTHER_HOST.certificatePem()};
        assertEquals("200 hello", get(TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GJ, true, true, trust).build(), url));
        // OkHttp reports a host-name mismatch as SSLPeerUnverifiedException, a subclass of
        // SSLException, which is why the broader type is asserted.
        assertThrows(SSLException.class, () -> get(TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GJ, true, false, trust).build(), url));
        assertEquals("200 hello", get(TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GJ, true, trust), url));
        assertThrows(SSLException.class, () -> get(TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GJ, false, trust), url));
    }
}
