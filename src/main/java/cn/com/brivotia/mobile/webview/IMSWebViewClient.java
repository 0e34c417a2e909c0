/*
 * Forwards WebView page-start, page-finish and resource-interception callbacks to one shared
 * NetworkEngine, so that the engine sees each page's lifecycle and decides what every intercepted
 * request returns.
 */
package cn.com.brivotia.mobile.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 基于{@link android.webkit.WebViewClient WebViewClient}，将页面事件和请求拦截交给网络引擎{@link cn.com.brivotia.mobile.webview.NetworkEngine NetworkEngine}处理。
 */
public class IMSWebViewClient extends WebViewClient {

    private final NetworkEngine networkEngine;

    public IMSWebViewClient(NetworkEngine networkEngine) {
        this.networkEngine = networkEngine;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The default handling runs first, then the engine is notified with the view and URL only.
        networkEngine.onPageStarted(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        networkEngine.onPageFinished(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The engine's result goes straight back to WebView; the base implementation is never
        // consulted for either overload.
        return networkEngine.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Older WebView versions call this URL-only overload instead, so it also goes to the
        // engine.
        return networkEngine.shouldInterceptRequest(view, url);
    }
}
