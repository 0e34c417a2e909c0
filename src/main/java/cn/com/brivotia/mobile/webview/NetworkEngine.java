/*
 * Routes a WebView's HTTPS traffic for a fixed list of hosts through a native HTTP stack. That
 * stack is a WebViewNetworker, an OkHttpClient or an Apache HttpClient, whichever the constructor
 * stored, and otherwise HttpsURLConnection with a caller-supplied SSLSocketFactory. Page loads
 * come in through shouldInterceptRequest, which fetches the resource, inserts an ajax-hook script
 * tag into HTML heads and returns a WebResourceResponse; the script itself is served from app
 * assets under the pseudo-host android_sdk_asset. Script-issued requests arrive as JSON text at
 * handleWebViewXHR, run on an AsyncTask, and are answered by calling the page's responseJS with a
 * JSON reply. onPageStarted must run first so relative script URLs can be resolved, and the
 * CookieManager singleton carries cookies between the WebView and the native requests.
 */
package cn.com.brivotia.mobile.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.com.brivotia.mobile.http.HTTP_CODE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.http.HttpMethod;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.BufferedHttpEntity;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constructor stores at most one client kind, so the dispatch in shouldInterceptRequest and
 * handleWebViewXHR is unambiguous: networker first, then okHttpClient, then httpClient, and
 * HttpsURLConnection when none is set.
 */
public class NetworkEngine {
    /**
     * Read only on the HttpsURLConnection paths, for page loads and script requests alike; it
     * stays null unless the socket-factory constructor got a non-empty host list and a non-null
     * factory.
     */
    private SSLSocketFactory sslSocketFactory;
    /**
     * When true, both HttpsURLConnection paths install a verifier that returns true for every host
     * name, so only the socket factory decides about the server certificate.
     */
    private boolean ignoreHostNameVerifier;
    private WebView webView;
    /**
     * Authorities, meaning host plus ":port" when the URL has one, whose https traffic is handled
     * natively. The list is null when a constructor got a null or empty list or a null client, and
     * containsHost then rejects every URL, which turns interception off.
     */
    private String[] hosts;
    /**
     * The page URL parts last recorded by onPageStarted; the script-request tasks build absolute
     * URLs from them, so they are null until a page has started.
     */
    private String currentProtocol;
    private String currentAuthority;
    private String currentPath;
    /**
     * First non-empty path segment, set only when the page path has at least two segments, as in
     * /app/index.html.
     */
    private String currentWebName;
    /**
     * The process-wide WebView cookie store. Script-request tasks read cookies from it before
     * sending and write Set-Cookie values back, so native requests and the WebView share one
     * cookie jar.
     */
    private CookieManager cookieManager;

    private WebViewNetworker networker;
    private OkHttpClient okHttpClient;
    private HttpClient httpClient;

    /**
     * Host list, socket factory and verifier flag are stored only together: a null or empty hosts
     * array or a null factory stores none of them. A null webView returns before anything is
     * configured, leaving every field null and registering no JavaScript interface.
     */
    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    public NetworkEngine(WebView webView, String[] hosts, SSLSocketFactory sslSocketFactory, boolean ignoreHostNameVerifier) {
        if (null == webView) return;
        if (null != hosts && hosts.length > 0 && null != sslSocketFactory) {
            this.hosts = hosts;
            this.sslSocketFactory = sslSocketFactory;
            this.ignoreHostNameVerifier = ignoreHostNameVerifier;
        }

        // JavaScript and DOM storage are enabled because the hook script runs inside the page.
        // File pages may not reach other origins, and from Lollipop on an https page never loads
        // http sub-resources; each setter is guarded by the API level that introduced it.
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        //添加JavaScript接口
        webView.addJavascriptInterface(new IMSWebViewXHRWorker(this), "NetworkEngine");
        // webView is assigned only after setup; each task's onPostExecute uses it to call back
        // into the page.
        this.webView = webView;
        cookieManager = CookieManager.getInstance();
    }

    /**
     * Builds an engine for the socket-factory mode and installs an IMSWebViewClient wrapping it; a
     * null webView returns without creating either.
     */
    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    public static void configWebView(WebView webView, String[] hosts, SSLSocketFactory sslSocketFactory, boolean ignoreHostNameVerifier){
        if (null == webView) return;
        NetworkEngine networkEngine = new NetworkEngine(webView, hosts, sslSocketFactory, ignoreHostNameVerifier);
        webView.setWebViewClient(new IMSWebViewClient(networkEngine));
    }

    /**
     * Same setup as the socket-factory constructor, but it stores an Apache HttpClient. Host list
     * and client are kept only when both are present.
     */
    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    public NetworkEngine(WebView webView, String[] hosts, HttpClient httpClient, int isSSL) {
        if (null == webView) return;
        if (null != hosts && hosts.length > 0 && null != httpClient) {
            this.hosts = hosts;
            this.httpClient = httpClient;
        }

        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.addJavascriptInterface(new IMSWebViewXHRWorker(this), "NetworkEngine");
        this.webView = webView;
        cookieManager = CookieManager.getInstance();
    }

    /**
     * Builds the HttpClient-mode engine and installs an IMSWebViewClient around it; nothing
     * happens for a null webView.
     */
    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    public static void configWebView(WebView webView, String[] hosts, HttpClient httpClient, int isSSL){
        if (null == webView) return;
        NetworkEngine networkEngine = new NetworkEngine(webView, hosts, httpClient, isSSL);
        webView.setWebViewClient(new IMSWebViewClient(networkEngine));
    }

    /**
     * OkHttp variant of the setup; host list and client are kept only together, otherwise
     * interception stays off.
     */
    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    public NetworkEngine(WebView webView, String[] hosts, OkHttpClient okHttpClient) {
        if (null == webView) return;
        if (null != hosts && hosts.length > 0 && null != okHttpClient) {
            this.hosts = hosts;
            this.okHttpClient = okHttpClient;
        }

        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.addJavascriptInterface(new IMSWebViewXHRWorker(this), "NetworkEngine");

        this.webView = webView;
        cookieManager = CookieManager.getInstance();
    }

    /**
     * Builds the OkHttp-mode engine and installs an IMSWebViewClient around it; a null webView
     * stops it early.
     */
    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    public static void configWebView(WebView webView, String[] hosts, OkHttpClient okHttpClient){
        if (null == webView) return;
        NetworkEngine networkEngine = new NetworkEngine(webView, hosts, okHttpClient);
        webView.setWebViewClient(new IMSWebViewClient(networkEngine));
    }

    /**
     * WebViewNetworker variant of the setup; host list and networker are kept only together.
     */
    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    public NetworkEngine(WebView webView, String[] hosts, WebViewNetworker networker) {
        if (null == webView) return;
        if (null != hosts && hosts.length > 0 && null != networker) {
            this.hosts = hosts;
            this.networker = networker;
        }

        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.addJavascriptInterface(new IMSWebViewXHRWorker(this), "NetworkEngine");
        this.webView = webView;
        cookieManager = CookieManager.getInstance();
    }

    /**
     * Builds the networker-mode engine and installs an IMSWebViewClient around it; a null webView
     * stops it early.
     */
    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    public static void configWebView(WebView webView, String[] hosts, WebViewNetworker networker){
        if (null == webView) return;
        NetworkEngine networkEngine = new NetworkEngine(webView, hosts, networker);
        webView.setWebViewClient(new IMSWebViewClient(networkEngine));
    }

    /**
     * Below Lollipop the request object is not read and null comes back, so the WebView loads on
     * its own. Requests to the android_sdk_asset authority are served from assets. https requests
     * to a listed host go to the first stored client. Anything else gets null, and so does an
     * IOException, JSONException or ParseException, which lets the WebView fetch the URL itself.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                String authority = request.getUrl().getAuthority();
                if(TextUtils.equals("android_sdk_asset", authority)){
                    return handleAssetsRequest(view.getContext(), request.getUrl().toString());
                }else if(containsHost(authority) && TextUtils.equals("https", request.getUrl().getScheme())){
                    if(null != networker){
                        return handleRequest(request.getMethod(), request.getUrl().toString(), request.getRequestHeaders(), networker);
                    }else if(null != okHttpClient){
                        return handleRequest(request.getMethod(), request.getUrl().toString(), request.getRequestHeaders(), okHttpClient);
                    }else if(null != httpClient){
                        return handleRequest(request.getMethod(), request.getUrl().toString(), request.getRequestHeaders(), httpClient);
                    }

                    // With no client stored, the request goes over HttpsURLConnection using the
                    // factory from the socket-factory constructor.
                    return handleRequest(request.getMethod(), request.getUrl().toString(), request.getRequestHeaders());
                }
            }catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    /**
     * URL-only overload, so method and headers go down as null; the HttpsURLConnection, OkHttp and
     * HttpClient handlers then send a plain GET without the page's headers. new URL throws
     * MalformedURLException, an IOException, for schemes it has no handler for, and that ends in
     * null.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        try {
            String authority = new URL(url).getAuthority();
            if(TextUtils.equals("android_sdk_asset", authority)){
                return handleAssetsRequest(view.getContext(), url);
            }else if(containsHost(authority) && TextUtils.equals("https", Uri.parse(url).getScheme())){
                if(null != networker){
                    return handleRequest(null, url, null, networker);
                }else if(null != okHttpClient){
                    return handleRequest(null, url, null, okHttpClient);
                }else if(null != httpClient){
                    return handleRequest(null, url, null, httpClient);
                }

                return handleRequest(null, url, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * getFile gives path plus any query, and every slash is removed, so /hook.js opens asset
     * hook.js and /a/b.js would look for ab.js at the asset root. The MIME type is always
     * text/javascript with the platform default charset, and a missing asset throws IOException,
     * which both callers turn into null.
     */
    private WebResourceResponse handleAssetsRequest(Context context, String url) throws IOException {
        //拦截返回assets本地文件资源
        String fileName = new URL(url).getFile();
        InputStream inputStream = context.getAssets().open(fileName.replace("/", ""));
        return new WebResourceResponse("text/javascript", Charset.defaultCharset().toString(), inputStream);
    }

    /**
     * Takes the JSON text of one script request and picks the task by the same priority as page
     * loads. execute returns at once and the reply reaches the page later through responseJS.
     * AsyncTask.execute runs tasks one after another on a shared background executor, so a slow
     * request holds up the ones queued behind it.
     */
    public void handleWebViewXHR(String requestData){
        if(null != networker){
            new NetworkerAsyncTask(networker).execute(requestData);
        }else if(null != okHttpClient){
            new OKHttpAsyncTask(okHttpClient).execute(requestData);
        }else if(null != httpClient){
            new HttpClientAsyncTask(httpClient).execute(requestData);
        }else{
            new HurlAsyncTask(sslSocketFactory).execute(requestData);
        }
    }

    /**
     * The cast to HttpsURLConnection holds because both shouldInterceptRequest overloads call this
     * only for https URLs. WebView headers are copied as given, the method is set only when
     * non-empty (GET otherwise), and no body is ever sent.
     */
    public WebResourceResponse handleRequest(String method, String url, Map <String, String> requestHeaders) throws IOException {
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(url).openConnection();
        httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
        if(ignoreHostNameVerifier){
            httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession sslSession) {
                    return true;
                }
            });
        }
        if( null != requestHeaders && requestHeaders.size() > 0){
            Iterator < Map.Entry < String, String>> iterator = requestHeaders.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry < String, String> next = iterator.next();
                httpsURLConnection.addRequestProperty(next.getKey(), next.getValue());
            }
        }
        if(!TextUtils.isEmpty(method)){
            httpsURLConnection.setRequestMethod(method);
        }
        httpsURLConnection.setDoInput(true);
        httpsURLConnection.setDoOutput(false);
        httpsURLConnection.connect();
        String mimeType = null;
        String encoding = null;
        // HttpURLConnection files the status line under a null key, which the isEmpty check skips.
        // Only the first value of each header is kept, since WebResourceResponse takes one value
        // per name.
        Map<String, List<String>> headerFields = httpsURLConnection.getHeaderFields();
        Iterator<String> headerNameIterator = headerFields.keySet().iterator();
        Map<String, String> responseHeaders = new HashMap<>();
        while(headerNameIterator.hasNext()){
            String next = headerNameIterator.next();
            if(TextUtils.isEmpty(next)){
                continue;
            }
            String nextValue = headerFields.get(next).get(0);
            responseHeaders.put(next, nextValue);
            // For "text/html; charset=GBK" the split on ';' gives "text/html" and " charset=GBK".
            // Trimmed, the second part starts with charset, and splitting it on '=' gives encoding
            // "GBK". Only the parameter right after the MIME type is checked, so a charset further
            // along leaves encoding null.
            if("Content-Type".equalsIgnoreCase(next)){
                String[] split = nextValue.split(";");
                mimeType = split[0];
                if(split.length > 1 && split[1].trim().startsWith("charset")){
                    String[] charsetParam = split[1].split("=");
                    encoding = charsetParam[1];
                }
            }
        }

        InputStream inputStream;
        // For 4xx and 5xx answers getInputStream throws, so the body comes from the error stream,
        // which is null when the server sent none.
        try{
            inputStream = httpsURLConnection.getInputStream();
        }catch (Exception e){
            inputStream = httpsURLConnection.getErrorStream();
        }

        // HTML is read whole so the hook script tag can follow <head>. Only the exact lower-case
        // text <head> matches, every occurrence gets a tag, and a tag with attributes such as
        // <head lang=...> is left untouched. Decoding and re-encoding both use the header charset,
        // or UTF-8 when none was given.
        if(TextUtils.equals("text/html", mimeType) && null != inputStream){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len = 0;
            byte[] buf = new byte[1024];
            while((len = inputStream.read(buf)) > 0){
                baos.write(buf, 0, len);
            }
            String body = baos.toString(TextUtils.isEmpty(encoding) ? "UTF-8" : encoding);
            body = body.replace("<head>","<head><script type=\"text/javascript\" src=\"https://android_sdk_asset/infosec_ajaxhook.min.js\" ></script>");
            inputStream = new ByteArrayInputStream(body.getBytes(Charset.forName(TextUtils.isEmpty(encoding) ? "UTF-8" : encoding)));
        }

        // The status-aware WebResourceResponse constructor exists from Lollipop on and rejects an
        // empty reason phrase, hence the HTTP_CODE.GET_MESSAGE fallback. Older versions get only
        // MIME type, encoding and body, without status or headers.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            int code = httpsURLConnection.getResponseCode();
            String message = httpsURLConnection.getResponseMessage();
            return new WebResourceResponse(
                    mimeType, encoding, code,
                    TextUtils.isEmpty(message) ? HTTP_CODE.GET_MESSAGE(code) : message,
                    responseHeaders, inputStream);
        }else{
            return new WebResourceResponse(mimeType, encoding, inputStream);
        }
    }

    /**
     * Script-request task for the socket-factory mode. Input is JSON text with url, method,
     * headers (itself JSON text), body and random. Output is JSON text with random and bHook, plus
     * response, headers and status when the request ran. Being an inner class, it reads the
     * engine's current page fields, hosts and cookieManager.
     */
    private final class HurlAsyncTask extends AsyncTask<String, Integer, String> {
        private SSLSocketFactory sslSocketFactory;

        public HurlAsyncTask(SSLSocketFactory sslSocketFactory){
            this.sslSocketFactory = sslSocketFactory;
        }

        @Override
        protected String doInBackground(String... requestData) {
            try {
                JSONObject jsonObject = new JSONObject(requestData[0]);
                String url = jsonObject.optString("url");
                if(!url.startsWith("http")){
                    if(url.startsWith("/")){
                        url = currentProtocol.concat("://").concat(currentAuthority).concat(url);
                    }else{
                        int lastIndexOf = currentPath.lastIndexOf("/");
                        String middleStr = currentPath.substring(0, lastIndexOf);
                        url = currentProtocol.concat("://").concat(currentAuthority).concat(middleStr).concat("/").concat(url);
                    }
                }
                // headers must be JSON text. A missing key yields an empty string, on which new
                // JSONObject throws, so such a request ends in onH5HookException.
                JSONObject headers = new JSONObject(jsonObject.optString("headers"));
                String method = jsonObject.optString("method");
                JSONObject responseData = new JSONObject();
                responseData.put("random", jsonObject.optInt("random"));//回调使用
                // Only https URLs on a listed host are fetched natively. Anything else returns
                // just random and bHook "0", with no network call.
                if(!containsHost(new URL(url).getAuthority()) || !TextUtils.equals("https", Uri.parse(url).getScheme())){
                    responseData.put("bHook", "0");
                    return responseData.toString();
                }

                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(url).openConnection();
                httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
                if(ignoreHostNameVerifier){
                    httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
                        public boolean verify(String hostname, SSLSession sslSession) {
                            return true;
                        }
                    });
                }
                //设置请求头
                if(headers.length() > 0){
                    Iterator<String> iterator = headers.keys();
                    while(iterator.hasNext()){
                        String next = iterator.next();
                        httpsURLConnection.addRequestProperty(next, headers.getString(next));
                    }
                }
                //添加cookie
                String existsCookies = cookieManager.getCookie(url);
                // WebView cookies are added unless the page set a header under the exact key
                // Cookie. JSONObject keys are case-sensitive, so a lower-case cookie header does
                // not stop this, and both go out.
                if(!TextUtils.isEmpty(existsCookies) && !headers.has("Cookie")){
                    httpsURLConnection.addRequestProperty("Cookie", existsCookies);
                }

                // An empty or missing body turns output off and nothing is written. The method is
                // set before getOutputStream, because opening the output stream connects and the
                // method can no longer change after that.
                String body = jsonObject.optString("body");
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(!TextUtils.isEmpty(body));
                if (!TextUtils.isEmpty(method)) {
                    httpsURLConnection.setRequestMethod(method);
                }
                //设置请求体
                if(!TextUtils.isEmpty(body)){
                    httpsURLConnection.getOutputStream().write(body.getBytes());
                }
                httpsURLConnection.connect();

                Map<String, List<String>> headerFields = httpsURLConnection.getHeaderFields();
                Iterator<String> headerNameIterator = headerFields.keySet().iterator();
                JSONObject responseHeaderObject = new JSONObject();
                while(headerNameIterator.hasNext()){
                    String next = headerNameIterator.next();
                    if(TextUtils.isEmpty(next)){
                        continue;
                    }
                    String nextValue = headerFields.get(next).get(0);
                    responseHeaderObject.put(next, nextValue);

                    // Every Set-Cookie value is stored against the request URL so later WebView
                    // and native requests carry it; the JSON header object keeps only the first
                    // value per name.
                    if("Set-Cookie".equalsIgnoreCase(next)){
                        for(String cookie : headerFields.get(next)) cookieManager.setCookie(url, cookie);
                    }
                }

                InputStream inputStream;
                try{
                    inputStream = httpsURLConnection.getInputStream();
                }catch (IOException e){
                    inputStream = httpsURLConnection.getErrorStream();
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len = 0;
                byte[] buf = new byte[1024];
                // The null check covers a missing error stream, which gives an empty response
                // text; the bytes are decoded with the platform default charset.
                while(null != inputStream && (len = inputStream.read(buf)) > 0){
                    baos.write(buf, 0, len);
                }
                String responseBody = baos.toString();
                //TODO responseBody是否需要html转义！！！
                responseData.put("response", responseBody);
                responseData.put("headers", responseHeaderObject);
                responseData.put("status", httpsURLConnection.getResponseCode());
                responseData.put("bHook", "1");
                // disconnect comes only after the body and status code have been read, since both
                // need the open connection.
                httpsURLConnection.disconnect();
                return responseData.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            } catch (ProtocolException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            } catch (IOException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            }
        }

        /**
         * Runs on the main thread, where WebView calls must happen. The JSON text goes in
         * unquoted, so responseJS receives an object literal; evaluateJavascript exists from
         * KitKat on, and older versions go through a javascript: URL.
         */
        @Override
        protected void onPostExecute(String responseData) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("javascript:responseJS(" + responseData + ")", null);
            } else {
                webView.loadUrl("javascript:responseJS(" + responseData + ")");
            }
        }
    }

    /**
     * OkHttp page-load path; callers pass only https URLs on listed hosts, and the resulting
     * WebResourceResponse has the same shape as the HttpsURLConnection path's.
     */
    public WebResourceResponse handleRequest(String method, String url, Map <String, String> requestHeaders, OkHttpClient okHttpClient) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        if(null != requestHeaders && requestHeaders.size() > 0){
            Iterator< Map.Entry < String, String > > iterator = requestHeaders.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry < String, String > next = iterator.next();
                //跳过If-Modified-Since 和 If-None-Match头
                String key = next.getKey();
                // Dropping the conditional headers means the server is never asked for a 304-style
                // answer. Together with FORCE_NETWORK, which skips any OkHttp cache, each page
                // load gets a full body.
                if(TextUtils.equals(key, "If-Modified-Since")
                        || TextUtils.equals(key, "If-None-Match")){
                    continue;
                }
                builder.addHeader(key, next.getValue());
            }
        }

        if(!TextUtils.isEmpty(method)){
            // OkHttp rejects a null body for methods that require one, such as POST or PUT, and
            // any body for GET or HEAD. So those methods get an empty body and the rest get null;
            // an empty method leaves the builder's default GET.
            builder.method(method, HttpMethod.requiresRequestBody(method) ? Util.EMPTY_REQUEST : null);
        }

        builder.cacheControl(CacheControl.FORCE_NETWORK);//http的无缓存

        Request httpRequest = builder.build();
        // execute blocks, which is acceptable here because WebView calls shouldInterceptRequest
        // off the main thread.
        Response response = okHttpClient.newCall(httpRequest).execute();

        String mimeType = null;
        String encoding = null;
        Headers headers = response.headers();
        Iterator<String> headerNameIterator = headers.names().iterator();
        Map<String, String> responseHeaders = new HashMap<>();
        while(headerNameIterator.hasNext()){
            String next = headerNameIterator.next();
            // headers.get returns the last value of a repeated name, so one value per name reaches
            // the WebView.
            String nextValue = headers.get(next);
            responseHeaders.put(next, nextValue);
            if("Content-Type".equalsIgnoreCase(next)){
                String[] split = nextValue.split(";");
                mimeType = split[0];
                if(split.length > 1 && split[1].trim().startsWith("charset")){
                    String[] charsetParam = split[1].split("=");
                    encoding = charsetParam[1];
                }
            }
        }

        InputStream inputStream;
        ResponseBody body = response.body();
        // body.string() decodes with the Content-Type charset, or UTF-8 when none is given, and
        // the result is re-encoded with the same fallback after the tag is inserted. Other types
        // stream straight through to the WebView.
        if(TextUtils.equals("text/html", mimeType)){
            String string = body.string();
            string = string.replace("<head>","<head><script type=\"text/javascript\" src=\"https://android_sdk_asset/infosec_ajaxhook.min.js\" ></script>");
            inputStream = new ByteArrayInputStream(string.getBytes(Charset.forName(TextUtils.isEmpty(encoding) ? "UTF-8" : encoding)));
        }else{
            inputStream = body.byteStream();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            int code = response.code();
            String message = response.message();
            return new WebResourceResponse(
                    mimeType,
                    encoding,
                    code,
                    TextUtils.isEmpty(message) ? HTTP_CODE.GET_MESSAGE(code) : message,
                    responseHeaders, inputStream);
        }else{
            return new WebResourceResponse(mimeType, encoding, inputStream);
        }
    }

    /**
     * Same request and reply shape as HurlAsyncTask, built on OkHttp, with multipart upload
     * support for form data.
     */
    private final class OKHttpAsyncTask extends AsyncTask<String, Integer, String> {
        private OkHttpClient okHttpClient;

        public OKHttpAsyncTask(OkHttpClient okHttpClient){
            this.okHttpClient = okHttpClient;
        }

        @Override
        protected String doInBackground(String... requestData) {
            try {
                JSONObject jsonObject = new JSONObject(requestData[0]);
                String url = jsonObject.optString("url");
                if(!url.startsWith("http")){
                    if(url.startsWith("/")){
                        url = currentProtocol.concat("://").concat(currentAuthority).concat(url);
                    }else{
                        int lastIndexOf = currentPath.lastIndexOf("/");
                        String middleStr = currentPath.substring(0, lastIndexOf);
                        url = currentProtocol.concat("://").concat(currentAuthority).concat(middleStr).concat("/").concat(url);
                    }
                }
                JSONObject headers = new JSONObject(jsonObject.optString("headers"));
                String method = jsonObject.optString("method");
                JSONObject responseData = new JSONObject();
                responseData.put("random", jsonObject.optInt("random"));//回调使用
                if(!containsHost(new URL(url).getAuthority()) || !TextUtils.equals("https", Uri.parse(url).getScheme())){
                    responseData.put("bHook", "0");
                    return responseData.toString();
                }

                Request.Builder builder = new Request.Builder().url(url);

                //生成并处理请求头
                Iterator<String> iterator = headers.keys();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    builder.addHeader(key, headers.optString(key));
                }
                //添加Cookie
                String existsCookies = cookieManager.getCookie(url);
                if(!TextUtils.isEmpty(existsCookies) && !headers.has("Cookie")){
                    builder.addHeader("Cookie", existsCookies);
                }

                //表单数据
                String body = jsonObject.optString("body");
                RequestBody requestBody;
                // With a method that permits a body and a non-empty body, the body goes out as
                // multipart when the request JSON's multipart flag is true, and as raw bytes
                // otherwise. With no method, a non-empty body makes the request a POST, and no
                // body leaves the default GET.
                if(!TextUtils.isEmpty(method)){
                    if(HttpMethod.permitsRequestBody(method.toUpperCase()) && !TextUtils.isEmpty(body)){
                        if(jsonObject.optBoolean("infosecformdata")){
                            requestBody = buildMultiPartRequestBody(body);
                            builder.method(method, requestBody);
                        }else{
                            // The type is looked up under the exact key content-type.
                            // MediaType.parse gives null for a missing or malformed value, and the
                            // body then carries no type of its own; any content-type header the
                            // page sent was already added above.
                            requestBody = RequestBody.create(MediaType.parse(headers.optString("content-type")), body.getBytes());
                            builder.method(method, requestBody);
                        }
                    }else{
                        //无请求体时只设置method（POST等须带空请求体）
                        builder.method(method, HttpMethod.requiresRequestBody(method) ? Util.EMPTY_REQUEST : null);
                    }
                }else{
                    if(!TextUtils.isEmpty(body)){
                        if(jsonObject.optBoolean("infosecformdata")){
                            requestBody = buildMultiPartRequestBody(body);
                            builder.post(requestBody);
                        }else {
                            requestBody = RequestBody.create(MediaType.parse(headers.optString("content-type")), body.getBytes());
                            builder.post(requestBody);
                        }
                    }
                }

                Response response = okHttpClient.newCall(builder.build()).execute();

                // string() reads the whole body and closes it; the text goes to the page as is.
                String responseBody = response.body().string();
                //TODO responseBody是否需要html转义！！！
                responseData.put("response", responseBody);
                Headers responseHeaders = response.headers();
                JSONObject responseHeaderObject = new JSONObject();
                Iterator<String> headerNameIterator = responseHeaders.names().iterator();
                while(headerNameIterator.hasNext()){
                    String next = headerNameIterator.next();
                    String value = responseHeaders.get(next);
                    responseHeaderObject.put(next, value);
                    // values(next) returns every Set-Cookie line, so each is stored, while the
                    // JSON object keeps only the last value.
                    if("Set-Cookie".equalsIgnoreCase(next)){
                        for(String cookie : responseHeaders.values(next)) cookieManager.setCookie(url, cookie);//设置Cookie
                    }
                }
                responseData.put("headers", responseHeaderObject);
                responseData.put("status", response.code());
                responseData.put("bHook", "1");
                return responseData.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            } catch (IOException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            }
        }

        /**
         * body is JSON text mapping field names to values. A value that parses as an object with
         * the file marker key becomes a file part named by its name entry, with fileName and
         * mimeType. Its data entry is a data URL: splitting "data:image/png;base64,<payload>" on
         * ';' and then ',' leaves <payload>, which is Base64-decoded. Values that do not parse,
         * and file objects missing a key, become plain text fields holding the whole string.
         */
        private RequestBody buildMultiPartRequestBody(String body) throws JSONException {
            MultipartBody.Builder multiPartBodyBuilder = new MultipartBody.Builder();
            JSONObject bodyJSON = new JSONObject(body);
            Iterator<String> keyIterator = bodyJSON.keys();
            while (keyIterator.hasNext()){
                String next = keyIterator.next();
                String value = bodyJSON.optString(next);
                try {
                    JSONObject valueJSON = new JSONObject(value);

                    // A value that parses as a JSON object but lacks the marker key adds no part
                    // at all.
                    if(valueJSON.has("infosecFile")){
                        String name = valueJSON.getString("name");
                        String fileName = valueJSON.getString("fileName");
                        String data = valueJSON.getString("data");
                        String[] split = data.split(";");
                        String base64FileContent = split[1].split(",")[1];
                        String mimeType = valueJSON.getString("mimeType");
                        RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), Base64.decode(base64FileContent, Base64.NO_WRAP));
                        multiPartBodyBuilder.addFormDataPart(name, fileName, fileBody);
                    }
                }catch (JSONException e){
                    // 非JSON值作为普通表单字段
                    multiPartBodyBuilder.addFormDataPart(next, value);
                }
            }

            // build throws IllegalStateException when no part was added, as for an empty JSON
            // object.
            return multiPartBodyBuilder.build();
        }

        @Override
        protected void onPostExecute(String responseData) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("javascript:responseJS(" + responseData + ")", null);
            } else {
                webView.loadUrl("javascript:responseJS(" + responseData + ")");
            }
        }
    }

    /**
     * Apache HttpClient page-load path. HttpUriRequestBase takes any method name as given, and an
     * empty method falls back to GET.
     */
    public WebResourceResponse handleRequest(String method, String url, Map <String, String> requestHeaders, HttpClient httpClient) throws IOException, ParseException {
        HttpUriRequestBase httpRequest = null;
        if(!TextUtils.isEmpty(method)){
            //HttpUriRequestBase 兼容 Get/Post/Delete等等Http请求
            httpRequest = new HttpUriRequestBase(method, URI.create(url));
        }else{
            //默认为Get请求,例如Html、css等
            httpRequest = new HttpGet(url);
        }
        if( null != requestHeaders && requestHeaders.size() > 0){
            Iterator < Map.Entry < String, String>> iterator = requestHeaders.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry < String, String> next = iterator.next();
                httpRequest.addHeader(next.getKey(), next.getValue());
            }
        }
        // The one-argument execute returns the response without consuming it, so its entity can be
        // streamed into the WebView afterwards.
        HttpResponse httpResponse = httpClient.execute(httpRequest);
        String mimeType = null;
        String encoding = null;
        Map<String, String> responseHeaders = new HashMap<>();
        // Every header is visited, so a repeated name keeps its last value in the map.
        Header[] headers = httpResponse.getHeaders();
        for(Header header : headers){
            String name = header.getName();
            String value = header.getValue();
            responseHeaders.put(name, value);
            if("Content-Type".equalsIgnoreCase(name)){
                String[] split = value.split(";");
                mimeType = split[0];
                if(split.length > 1 && split[1].trim().startsWith("charset")){
                    String[] charsetParam = split[1].split("=");
                    encoding = charsetParam[1];
                }
            }
        }

        InputStream inputStream = null;
        // Only a ClassicHttpResponse with an entity has a body; otherwise the stream handed to
        // WebResourceResponse stays null.
        if(httpResponse instanceof ClassicHttpResponse && null != ((ClassicHttpResponse) httpResponse).getEntity()){
            ClassicHttpResponse classicHttpResponse = (ClassicHttpResponse) httpResponse;
            HttpEntity httpEntity = classicHttpResponse.getEntity();
            if(TextUtils.equals("text/html", mimeType)){
                // EntityUtils.toString reads the whole entity; the rewritten HTML is re-encoded
                // with the header charset, or UTF-8 when none was given.
                String s = EntityUtils.toString(httpEntity);
                s = s.replace("<head>","<head><script type=\"text/javascript\" src=\"https://android_sdk_asset/infosec_ajaxhook.min.js\" ></script>");
                inputStream = new ByteArrayInputStream(s.getBytes(Charset.forName(TextUtils.isEmpty(encoding) ? "UTF-8" : encoding)));
            }else{
                inputStream = httpEntity.getContent();
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            int code = httpResponse.getCode();
            String message = httpResponse.getReasonPhrase();
            return new WebResourceResponse(
                    mimeType,
                    encoding,
                    code,
                    TextUtils.isEmpty(message) ? HTTP_CODE.GET_MESSAGE(code) : message,
                    responseHeaders,
                    inputStream);
        }else{
            return new WebResourceResponse(mimeType, encoding, inputStream);
        }
    }

    /**
     * Same request and reply shape as HurlAsyncTask, using Apache HttpClient.
     */
    private final class HttpClientAsyncTask extends AsyncTask<String, Integer, String> {
        private HttpClient httpClient;

        public HttpClientAsyncTask(HttpClient httpClient){
            this.httpClient = httpClient;
        }

        @Override
        protected String doInBackground(String... requestData) {
            try {
                JSONObject jsonObject = new JSONObject(requestData[0]);
                String url = jsonObject.optString("url");
                if(!url.startsWith("http")){
                    if(url.startsWith("/")){
                        url = currentProtocol.concat("://").concat(currentAuthority).concat(url);
                    }else{
                        int lastIndexOf = currentPath.lastIndexOf("/");
                        String middleStr = currentPath.substring(0, lastIndexOf);
                        url = currentProtocol.concat("://").concat(currentAuthority).concat(middleStr).concat("/").concat(url);
                    }
                }
                JSONObject requestHeaders = new JSONObject(jsonObject.optString("headers"));
                String method = jsonObject.optString("method");
                JSONObject responseData = new JSONObject();
                responseData.put("random", jsonObject.optInt("random"));//回调使用
                if(!containsHost(new URL(url).getAuthority()) || !TextUtils.equals("https", Uri.parse(url).getScheme())){
                    responseData.put("bHook", "0");
                    return responseData.toString();
                }

                HttpUriRequestBase request;
                // A body is attached only when a method is given: with no method the request is a
                // plain GET and any body is dropped. The entity type is read from the exact key
                // content-type.
                if(!TextUtils.isEmpty(method)){
                    request = new HttpUriRequestBase(method, URI.create(url));
                    String body = jsonObject.optString("body");
                    if(!TextUtils.isEmpty(body)){
                        request.setEntity(new ByteArrayEntity(body.getBytes(), ContentType.parse(requestHeaders.optString("content-type"))));
                    }
                }else{
                    request = new HttpGet(url);
                }

                //生成并处理请求头
                Iterator<String> iterator = requestHeaders.keys();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    request.addHeader(key, requestHeaders.optString(key));
                }
                //添加Cookie
                String existsCookies = cookieManager.getCookie(url);
                if(!TextUtils.isEmpty(existsCookies) && !requestHeaders.has("Cookie")){
                    request.addHeader("Cookie", existsCookies);
                }

                HttpClientResponseHandler<HttpResponse> handler = new HttpClientResponseHandler<HttpResponse>() {
                    @Override
                    public HttpResponse handleResponse(ClassicHttpResponse response) throws IOException {
                        // execute() closes the response once the handler returns: keep the body in memory
                        if(null != response.getEntity()){
                            response.setEntity(new BufferedHttpEntity(response.getEntity()));
                        }
                        return response;
                    }
                };

                HttpResponse httpResponse = httpClient.execute(request, handler);

                JSONObject responseHeaders = new JSONObject();
                Header[] headers = httpResponse.getHeaders();
                for(Header header : headers){
                    String name = header.getName();
                    String value = header.getValue();
                    responseHeaders.put(name, value);

                    // Each Set-Cookie header arrives as its own Header, so all are stored, while
                    // the JSON object keeps the last value.
                    if("Set-Cookie".equalsIgnoreCase(name)){
                        cookieManager.setCookie(url, value);
                    }
                }
                responseData.put("headers", responseHeaders);
                responseData.put("status", httpResponse.getCode());
                responseData.put("bHook", "1");

                // response is set only when there is an entity, so a reply without a body has no
                // response field.
                if(httpResponse instanceof ClassicHttpResponse && null != ((ClassicHttpResponse) httpResponse).getEntity()){
                    ClassicHttpResponse classicHttpResponse = (ClassicHttpResponse) httpResponse;
                    responseData.put("response", EntityUtils.toString(classicHttpResponse.getEntity()));
                }

                return responseData.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            } catch (IOException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            } catch (ParseException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            }
        }

        @Override
        protected void onPostExecute(String responseData) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("javascript:responseJS(" + responseData + ")", null);
            } else {
                webView.loadUrl("javascript:responseJS(" + responseData + ")");
            }
        }
    }

    /**
     * The headers are flattened to JSON text, and the body argument is null because WebView page
     * requests carry none. HttpResult supplies code, message, headers as JSON and a body stream;
     * the HTML branch reads that stream, so one must be present for HTML answers.
     */
    public WebResourceResponse handleRequest(String method, String url, Map <String, String> requestHeaders, WebViewNetworker networker) throws IOException, ParseException, JSONException {
        JSONObject headers = new JSONObject();
        if( null != requestHeaders && requestHeaders.size() > 0){
            Iterator < Map.Entry < String, String>> iterator = requestHeaders.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry < String, String> next = iterator.next();
                headers.put(next.getKey(), next.getValue());
            }
        }

        WebViewNetworker.HttpResult httpResult = networker.handleNetworkRequest(url, method, headers.toString(), null);

        int retCode = httpResult.getResponseCode();
        String retMsg = httpResult.getResponseMsg();
        String mimeType = null;
        String encoding = null;
        Map<String, String> responseHeaders = new HashMap<>();
        JSONObject retHeaders = httpResult.getResponseHeaders();
        Iterator<String> iterator = retHeaders.keys();
        while(iterator.hasNext()){
            String name = iterator.next();
            String value = retHeaders.optString(name);
            responseHeaders.put(name, value);
            if("Content-Type".equalsIgnoreCase(name)){
                String[] split = value.split(";");
                mimeType = split[0];
                if(split.length > 1 && split[1].trim().startsWith("charset")){
                    String[] charsetParam = split[1].split("=");
                    encoding = charsetParam[1];
                }
            }
        }
        InputStream inputStream = httpResult.getResponseBody();
        if(TextUtils.equals("text/html", mimeType)){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while((len = inputStream.read(buf)) > 0){
                baos.write(buf, 0, len);
            }
            String body = baos.toString(TextUtils.isEmpty(encoding) ? "UTF-8" : encoding);
            body = body.replace("<head>","<head><script type=\"text/javascript\" src=\"https://android_sdk_asset/infosec_ajaxhook.min.js\" ></script>");
            inputStream = new ByteArrayInputStream(body.getBytes(Charset.forName(TextUtils.isEmpty(encoding) ? "UTF-8" : encoding)));
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return new WebResourceResponse(
                    mimeType, encoding, retCode,
                    TextUtils.isEmpty(retMsg) ? HTTP_CODE.GET_MESSAGE(retCode) : retMsg,
                    responseHeaders, inputStream);
        }else{
            return new WebResourceResponse(mimeType, encoding, inputStream);
        }
    }

    /**
     * Same request and reply shape as HurlAsyncTask, with the call delegated to the
     * WebViewNetworker. WebView cookies are merged into the header JSON before the call, and the
     * headers JSON from the result is passed to the page unchanged.
     */
    private final class NetworkerAsyncTask extends AsyncTask<String, Integer, String> {
        private WebViewNetworker networker;

        public NetworkerAsyncTask(WebViewNetworker networker){
            this.networker = networker;
        }

        @Override
        protected String doInBackground(String... requestData) {
            try {
                JSONObject jsonObject = new JSONObject(requestData[0]);
                String url = jsonObject.optString("url");
                if(!url.startsWith("http")){
                    if(url.startsWith("/")){
                        url = currentProtocol.concat("://").concat(currentAuthority).concat(url);
                    }else{
                        int lastIndexOf = currentPath.lastIndexOf("/");
                        String middleStr = currentPath.substring(0, lastIndexOf);
                        url = currentProtocol.concat("://").concat(currentAuthority).concat(middleStr).concat("/").concat(url);
                    }
                }
                JSONObject requestHeaders = new JSONObject(jsonObject.optString("headers"));
                String method = jsonObject.optString("method");
                JSONObject responseData = new JSONObject();
                responseData.put("random", jsonObject.optInt("random"));//回调使用
                if(!containsHost(new URL(url).getAuthority()) || !TextUtils.equals("https", Uri.parse(url).getScheme())){
                    responseData.put("bHook", "0");
                    return responseData.toString();
                }

                //添加Cookie
                String existsCookies = cookieManager.getCookie(url);
                if(!TextUtils.isEmpty(existsCookies) && !requestHeaders.has("Cookie")){
                    requestHeaders.put("Cookie", existsCookies);
                }

                // optString gives an empty string when the page sent no body.
                WebViewNetworker.HttpResult httpResult = networker.handleNetworkRequest(url, method, requestHeaders.toString(), jsonObject.optString("body"));
                int retCode = httpResult.getResponseCode();
                JSONObject responseHeaders = httpResult.getResponseHeaders();
                Iterator<String> iterator = responseHeaders.keys();
                while(iterator.hasNext()){
                    String name = iterator.next();
                    String value = responseHeaders.optString(name);

                    // The result's headers form a JSON object, so each name has one value and only
                    // that one Set-Cookie value is stored.
                    if("Set-Cookie".equalsIgnoreCase(name)){
                        cookieManager.setCookie(url, value);
                    }
                }

                responseData.put("headers", responseHeaders);
                responseData.put("status", retCode);
                responseData.put("bHook", "1");

                InputStream inputStream = httpResult.getResponseBody();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                // The loop stops when read returns -1 or 0; the text is decoded with the platform
                // default charset.
                while((len = inputStream.read(buf)) > 0){
                    baos.write(buf, 0, len);
                }

                responseData.put("response", baos.toString());

                return responseData.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            } catch (IOException e) {
                e.printStackTrace();
                return onH5HookException(requestData[0], e);
            }
        }

        @Override
        protected void onPostExecute(String responseData) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("javascript:responseJS(" + responseData + ")", null);
            } else {
                webView.loadUrl("javascript:responseJS(" + responseData + ")");
            }
        }
    }

    /**
     * new URL throws for URLs it cannot parse, such as about:blank; the catch then skips both the
     * injection and the update, so the previous page's values stay in place.
     */
    public void onPageStarted(WebView view, String url) {
        try {
            URL pageURL = new URL(url);
            String authority = pageURL.getAuthority();
            // For file URLs the authority is empty, so asset pages get in through the prefix test;
            // listed hosts get in on any scheme.
            if(url.startsWith("file:///android_asset/") || containsHost(authority)){
                //先将hook注入
                InputStream inputStream = view.getContext().getAssets().open("infosec_ajaxhook.min.js");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte [] buf = new byte[1024];
                int len;
                while(0 < (len = inputStream.read(buf))){
                    baos.write(buf, 0, len);
                }
                inputStream.close();
                // The asset text is decoded with the platform default charset and run in the page
                // before its own scripts load.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(baos.toString(), null);
                } else {
                    view.loadUrl("javascript:" + baos.toString());
                }
            }

            //全局URL，协议, 域名和路径（用于客户端发起网络请求）
            currentProtocol = pageURL.getProtocol();
            currentAuthority = pageURL.getAuthority();
            currentPath = pageURL.getPath();
            //全局URL, 解析得到WebName
            if(!TextUtils.isEmpty(currentPath) && currentPath.startsWith("/")) {
                String[] split = currentPath.split("/");
                if (split.length >= 3) {
                    for(String str : split){
                        if (!TextUtils.isEmpty(str)) {
                            currentWebName =  str;
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the page has no responseJS after loading, a script tag pointing at the android_sdk_asset
     * host is appended. shouldInterceptRequest then serves it from assets through
     * handleAssetsRequest. Unlike onPageStarted, this runs for every page, listed host or not.
     */
    public void onPageFinished(WebView view, String url) {
        //TODO 辅助处理，防止DOM结构上下文丢失，再次注入
        String js = "if(!window.responseJS){var js = document.createElement( 'script' );js.src='https://android_sdk_asset/infosec_ajaxhook.min.js';document.body.appendChild(js)}";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            view.evaluateJavascript(js, null);
        }else{
            view.loadUrl("javascript:" + js);
        }
    }

    /**
     * Compares the whole authority, so host:8443 only matches an entry written with that port. A
     * null host matches nothing unless the list holds null, and a null or empty list matches
     * nothing.
     */
    public boolean containsHost(String host) {
        if (null != hosts && hosts.length > 0) {
            for(String item : hosts){
                if(TextUtils.equals(host, item)) return true;
            }
        }
        return false;
    }

    /**
     * Builds the reply for a failed request in the shape of a success: random from the original
     * JSON, the exception text and stack trace as response, fixed headers, status 600 and bHook
     * "1". If requestData is not valid JSON, that parse fails too and the method returns the
     * JSONException's text instead of a JSON object.
     */
    private String onH5HookException(String requestData, Exception e){
        try {
            //回调使用
            JSONObject responseData = new JSONObject();
            responseData.put("random", new JSONObject(requestData).optInt("random"));
            //异常堆栈
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(e.toString()).append("\n").append(e.getMessage()).append("\n");
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            for(StackTraceElement stackTraceElement : stackTraceElements){
                stringBuilder.append(stackTraceElement).append("\n");
            }
            String errorContent = stringBuilder.toString();
            //异常内容
            responseData.put("response", errorContent);
            //响应头
            byte[] errorBytes = errorContent.getBytes(Charset.forName("UTF-8"));
            JSONObject responseHeaders = new JSONObject();
            responseHeaders.put("Content-Type", "text/html;charset=UTF-8");
            responseHeaders.put("Content-Length", errorBytes.length);
            responseHeaders.put("Server", "Infosec-WebView-H5-Hooker");
            responseData.put("headers", responseHeaders);

            responseData.put("status", 600);//http未知状态码
            responseData.put("bHook", "1");
            return responseData.toString();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return jsonException.toString();
        }
    }

}
