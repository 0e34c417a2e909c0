/*
 * Tests NetworkEngine.configWebView on a Robolectric WebView through both paths it installs: page
 * loads through the WebViewClient's shouldInterceptRequest, and XHRs through the "NetworkEngine"
 * JavaScript interface, whose answer returns as a responseJS(...) call evaluated on the WebView.
 * The same page-then-XHR check in assertPageAndXhr runs once for each transport configWebView
 * accepts: an SSLSocketFactory, an OkHttpClient, an Apache HttpClient and an app WebViewNetworker.
 * Only the server's host:port is listed in hosts, and other hosts and plain http are expected to
 * be left to the WebView. The random counter ties each XHR to its answer, because xhr polls the
 * last evaluated script until one carrying the same random value appears.
 */
package cn.com.brivotia.mobile.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.bouncycastle.tls.TLSUtils.SSL_PROTOCOL;
import cn.com.brivotia.mobile.tls.TLSAndroidUtils;

import com.android.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The WebView bridge jobs, through the WebViewClient and JavaScript interface that
 * NetworkEngine.configWebView sets on a WebView, against a local HTTPS server.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkEngineTest {

    /**
     * The server certificate, which names localhost. TRUST holds its PEM text, so every client
     * trusts exactly this certificate.
     */
    private static final HeldCertificate LOCALHOST = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private static final String[] TRUST = {LOCALHOST.certificatePem()};
    private static final String PAGE = "<html><head><title>t</title></head><body>hi</body></html>";
    /**
     * The tag intercepted HTML pages are expected to carry in place of their opening head tag. The
     * asset URL it loads is itself intercepted, as hookScriptIsServedAndEvaluated checks.
     */
    private static final String SCRIPT_TAG = "<head><script type=\"text/javascript\" src=\"https://android_sdk_asset/infosec_ajaxhook.min.js\" ></script>";

    /** URL.openConnection() gives Android's own HttpsURLConnection, as on a device; set once per JVM. */
    private static boolean androidUrlConnection;

    private final MockWebServer server = new MockWebServer();
    /**
     * A new WebView for each test. configWebView installs the client and interface on it, and the
     * shadow reads them back.
     */
    private final WebView webView = new WebView(RuntimeEnvironment.getApplication());
    private String[] hosts;
    private String base;
    private int random;

    @Before
    public void setUp() throws IOException {
        // URL.setURLStreamHandlerFactory throws if called a second time in the same JVM, so a
        // static flag guards it across test instances.
        if (!androidUrlConnection) {
            // Only https is taken over, by the com.android.okhttp handler. Returning null for any
            // other protocol leaves the JDK's default handler in place.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new OkUrlFactory(new com.android.okhttp.OkHttpClient()).createURLStreamHandler(protocol) : null);
            androidUrlConnection = true;
        }
        // HTTPS with LOCALHOST and no client authentication. The false means the server is not a
        // tunnelling proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(LOCALHOST).build().sslSocketFactory(), false);
        server.start();
        base = server.url("/").toString();
        // The listed host in host:port form, for example "localhost:54321".
        // unlistedHostsAreLeftToThePage checks that http on this same host:port is not
        // intercepted.
        hosts = new String[]{server.getHostName() + ":" + server.getPort()};
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
        // CookieManager is a process-wide singleton, so clearing it keeps the cookies from
        // setCookieIsStoredAndSentAgain out of other tests.
        CookieManager.getInstance().removeAllCookies(null);
    }

    private OkHttpClient okHttpClient() throws Exception {
        // GJ with host names checked, trusting only LOCALHOST.
        return TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GJ, true, false, TRUST).build();
    }

    private HttpClient httpClient() throws Exception {
        // An Apache client whose pooling manager uses the GJ socket factory, with host names
        // checked.
        return HttpClients.custom().setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                .setSSLSocketFactory(TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GJ, false, TRUST)).build()).build();
    }

    private static WebResourceRequest request(String url) {
        return request("GET", url);
    }

    /**
     * The smallest request the engine needs: a main-frame request with no redirect and no gesture,
     * and a single Accept header.
     */
    private static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "text/html"); }
        };
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private static String read(WebResourceResponse response) throws IOException {
        // Consumes the response stream, so each response can be read only once.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Header names keep the server's case over HTTP/1.1 and are lower case over HTTP/2. */
    private static String header(JSONObject headers, String name) {
        // Case-insensitive lookup, for example "X-Api" also matches "x-api". It returns the first
        // key that matches, or null when none does.
        for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
            String next = names.next();
            if (next.equalsIgnoreCase(name)) {
                return headers.optString(next);
            }
        }
        return null;
    }

    /** Sends an XHR as the hook script does and returns what the engine hands to responseJS. */
    private JSONObject xhr(String method, String url, String headers, String body) throws Exception {
        // Mirrors the JSON the hook script sends: url, method, a headers object and a new random
        // value. The body key is added only for non-null bodies, so the no-body case omits it
        // entirely.
        JSONObject request = new JSONObject().put("url", url).put("method", method)
                .put("headers", new JSONObject(headers)).put("random", ++random);
        if (body != null) {
            request.put("body", body);
        }
        return xhr(request);
    }

    /**
     * infosec_httpPost is called with the JSON text. The answer arrives later on the main looper,
     * so the method polls for it.
     */
    private JSONObject xhr(JSONObject request) throws Exception {
        ((IMSWebViewXHRWorker) shadowOf(webView).getJavascriptInterface("NetworkEngine")).infosec_httpPost(request.toString());
        String prefix = "javascript:responseJS(";
        // Up to 500 rounds, each idling the main looper so that queued script evaluations run,
        // then sleeping 20 ms. That is roughly ten seconds of waiting before giving up.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                // Strips "javascript:responseJS(" and the final ")" to get the JSON argument.
                JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                // The shadow keeps only the last evaluated script, which may be an answer to an
                // earlier request, so only a matching random value counts.
                if (answer.getInt("random") == random) {
                    return answer;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no responseJS for request " + random);
    }

    /** An intercepted page, then an XHR with a relative URL, both answered by the server. */
    private void assertPageAndXhr() throws Exception {
        // The server sends a charset in Content-Type, but the intercepted response is expected to
        // report only "text/html" as its MIME type and "OK" as its reason phrase.
        server.enqueue(new MockResponse().setBody(PAGE).setHeader("Content-Type", "text/html; charset=utf-8").setHeader("X-Page", "p1"));
        WebResourceResponse page = client().shouldInterceptRequest(webView, request(base + "app/index.html"));
        assertEquals(200, page.getStatusCode());
        assertEquals("OK", page.getReasonPhrase());
        assertEquals("text/html", page.getMimeType());
        assertEquals("p1", header(new JSONObject(page.getResponseHeaders()), "X-Page"));
        // The page body must match PAGE with SCRIPT_TAG put in place of the opening head tag.
        assertEquals(PAGE.replace("<head>", SCRIPT_TAG), read(page));
        RecordedRequest pageRequest = server.takeRequest();
        assertEquals("GET /app/index.html", pageRequest.getMethod() + " " + pageRequest.getPath());

        // Starting the page sets the page URL the XHR is resolved against, so the relative "items"
        // is expected to reach the server as /app/items.
        client().onPageStarted(webView, base + "app/index.html", null);
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"id\":5}").setHeader("X-Api", "a1"));
        JSONObject answer = xhr("POST", "items", "{\"content-type\":\"application/json\",\"x-token\":\"t1\"}", "{\"name\":\"pen\"}");
        // bHook "1" marks an XHR the engine carried itself. Status, body and response headers must
        // all pass through unchanged.
        assertEquals("1", answer.getString("bHook"));
        assertEquals(201, answer.getInt("status"));
        assertEquals("{\"id\":5}", answer.getString("response"));
        assertEquals("a1", header(answer.getJSONObject("headers"), "X-Api"));
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST /app/items", recorded.getMethod() + " " + recorded.getPath());
        // The custom request header and the JSON body must reach the server as the page sent them.
        assertEquals("t1", recorded.getHeader("x-token"));
        assertEquals("{\"name\":\"pen\"}", recorded.getBody().readUtf8());
    }

    @Test
    public void sslSocketFactoryCarriesPagesAndXhrs() throws Exception {
        NetworkEngine.configWebView(webView, hosts, TLSAndroidUtils.createSSLSocketFactory("TLSv1", TRUST), false);
        assertPageAndXhr();
    }

    @Test
    public void okHttpClientCarriesPagesAndXhrs() throws Exception {
        NetworkEngine.configWebView(webView, hosts, okHttpClient());
        assertPageAndXhr();
    }

    @Test
    public void httpClientCarriesPagesAndXhrs() throws Exception {
        NetworkEngine.configWebView(webView, hosts, httpClient(), 1);
        assertPageAndXhr();
    }

    @Test
    public void appNetworkerCarriesPagesAndXhrs() throws Exception {
        OkHttpClient okHttpClient = okHttpClient();
        NetworkEngine.configWebView(webView, hosts, (url, method, headers, body) -> {
            Request.Builder builder = new Request.Builder().url(url)
                    .method(method, body == null || body.isEmpty() ? null : RequestBody.create(body.getBytes(StandardCharsets.UTF_8)));
            JSONObject requestHeaders = new JSONObject(headers);
            for (Iterator<String> names = requestHeaders.keys(); names.hasNext(); ) {
                String name = names.next();
                builder.addHeader(name, requestHeaders.getString(name));
            }
            Response response = okHttpClient.newCall(builder.build()).execute();
            JSONObject responseHeaders = new JSONObject();
            // response.header(name) returns one value per name, so repeated headers reach the
            // engine as a single value.
            for (String name : response.headers().names()) {
                responseHeaders.put(name, response.header(name));
            }
            // The body stream is returned open, and its reading and closing are left to the
            // engine.
            return new WebViewNetworker.HttpResult(response.code(), response.message(), responseHeaders, response.body().byteStream());
        });
        assertPageAndXhr();
    }

    @Test
    public void hookScriptIsServedAndEvaluated() throws Exception {
        // Read relative to the working directory, the module root under Gradle, so the test
        // compares the exact asset bytes.
        String script = new String(Files.readAllBytes(Paths.get("src/main/assets/infosec_ajaxhook.min.js")), StandardCharsets.UTF_8);
        NetworkEngine.configWebView(webView, hosts, okHttpClient());
        // configWebView is expected to forbid universal access from file URLs and all mixed
        // content.
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        WebResourceResponse served = client().shouldInterceptRequest(webView, request("https://android_sdk_asset/infosec_ajaxhook.min.js"));
        assertEquals("text/javascript", served.getMimeType());
        assertEquals(script, read(served));

        client().onPageStarted(webView, base + "index.html", null);
        assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());
        client().onPageFinished(webView, base + "index.html");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("if(!window.responseJS)"));
        client().onPageStarted(webView, "https://other.example/index.html", null);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("if(!window.responseJS)"));
        client().onPageStarted(webView, "file:///android_asset/index.html", null);
        assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void formDataUploadArrivesAsMultipart() throws Exception {
        NetworkEngine.configWebView(webView, hosts, okHttpClient());
        // A file field is given as JSON text with infosecFile set, a data URL and a MIME type. The
        // body maps each field name to its value, and the infosecformdata flag asks for a
        // multipart upload.
        String file = new JSONObject().put("infosecFile", true).put("name", "upload").put("fileName", "a.txt")
                .put("data", "data:text/plain;base64,aGVsbG8gZmlsZQ==").put("mimeType", "text/plain").toString();
        String body = new JSONObject().put("title", "report").put("upload", file).toString();
        server.enqueue(new MockResponse().setBody("stored"));
        JSONObject answer = xhr(new JSONObject().put("url", base + "upload").put("method", "POST").put("headers", new JSONObject())
                .put("random", ++random).put("body", body).put("infosecformdata", true));
        assertEquals(200, answer.getInt("status"));
        RecordedRequest recorded = server.takeRequest();
        String multipart = recorded.getBody().readUtf8();
        assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/"));
        // The text field "report" must arrive as a part with Content-Length 6.
        assertTrue(multipart.contains("name=\"title\"\r\nContent-Length: 6\r\n\r\nreport\r\n"));
        // The file part must carry its file name and type, with Content-Length 10 and the content
        // the test expects.
        assertTrue(multipart.contains("name=\"upload\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\nContent-Length: 10\r\n\r\nhello file\r\n"));
    }

    @Test
    public void setCookieIsStoredAndSentAgain() throws Exception {
        NetworkEngine.configWebView(webView, hosts, okHttpClient());
        // Two Set-Cookie headers in one response. Both must be stored and sent back in the next
        // request as "sid=abc; theme=dark".
        server.enqueue(new MockResponse().setBody("in").addHeader("Set-Cookie", "sid=abc; Path=/").addHeader("Set-Cookie", "theme=dark; Path=/"));
        server.enqueue(new MockResponse().setBody("again"));
        xhr("GET", base + "login", "{}", null);
        assertTrue(CookieManager.getInstance().getCookie(base).contains("sid=abc"));
        xhr("GET", base + "profile", "{}", null);
        // Discards the recorded login request so the next takeRequest returns the profile request.
        server.takeRequest();
        assertEquals("sid=abc; theme=dark", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void unlistedHostsAreLeftToThePage() throws Exception {
        NetworkEngine.configWebView(webView, hosts, okHttpClient());
        // An unlisted host and the http scheme on the listed host:port must both give bHook "0".
        // Both must also get a null interception, so the WebView loads them itself and the server
        // sees no request.
        assertEquals("0", xhr("GET", "https://other.example/data", "{}", null).getString("bHook"));
        assertEquals("0", xhr("GET", "http://" + hosts[0] + "/data", "{}", null).getString("bHook"));
        assertNull(client().shouldInterceptRequest(webView, request("https://other.example/index.html")));
        assertNull(client().shouldInterceptRequest(webView, request("http://" + hosts[0] + "/index.html")));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void errorStatusReachesThePageThroughSslSocketFactory() throws Exception {
        NetworkEngine.configWebView(webView, hosts, TLSAndroidUtils.createSSLSocketFactory("TLSv1", TRUST), false);
        // A 404 is expected to reach the page as an ordinary status and body, not as a failure.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        JSONObject answer = xhr("GET", base + "gone", "{}", null);
        assertEquals(404, answer.getInt("status"));
        assertEquals("missing", answer.getString("response"));
    }

    @Test
    public void postWithoutBodyGoesThroughOkHttp() throws Exception {
        NetworkEngine.configWebView(webView, hosts, okHttpClient());
        server.enqueue(new MockResponse().setBody("form"));
        server.enqueue(new MockResponse().setBody("done"));
        // A POST page load and a POST XHR, both without a body, must reach the server. The first
        // recorded request must be a POST with an empty body.
        assertEquals(200, client().shouldInterceptRequest(webView, request("POST", base + "form")).getStatusCode());
        assertEquals("done", xhr("POST", base + "ping", "{}", null).getString("response"));
        assertEquals("POST", server.takeRequest().getMethod());
        assertEquals(0, server.takeRequest().getBodySize());
    }

    @Test
    public void noContentGoesThroughHttpClient() throws Exception {
        NetworkEngine.configWebView(webView, hosts, httpClient(), 1);
        // A 204 carries no body, and both the page path and a DELETE XHR must still report 204
        // through HttpClient.
        server.enqueue(new MockResponse().setResponseCode(204));
        server.enqueue(new MockResponse().setResponseCode(204));
        assertEquals(204, client().shouldInterceptRequest(webView, request(base + "pixel")).getStatusCode());
        assertEquals(204, xhr("DELETE", base + "items/5", "{}", null).getInt("status"));
    }

    @Test
    public void failedRequestIsAnsweredWithStatus600() throws Exception {
        NetworkEngine.configWebView(webView, hosts, okHttpClient());
        // Shutting the server down makes the connection fail. The engine is still expected to
        // answer, with status 600, bHook "1" and the exception text, which begins with
        // java.net.ConnectException.
        server.shutdown();
        JSONObject answer = xhr("GET", base + "data", "{}", null);
        assertEquals(600, answer.getInt("status"));
        assertEquals("1", answer.getString("bHook"));
        assertTrue(answer.getString("response").startsWith("java.net.ConnectException"));
    }
}
