/*
 * Lets page scripts hand raw XMLHttpRequest data to the NetworkEngine.
 */
package cn.com.brivotia.mobile.webview;

import android.webkit.JavascriptInterface;

/**
 * 供WebView中的脚本调用，将XMLHttpRequest请求数据交给网络引擎处理
 */
class IMSWebViewXHRWorker {

    private NetworkEngine networkEngine;

    public IMSWebViewXHRWorker(NetworkEngine networkEngine) {
        this.networkEngine = networkEngine;
    }

    /**
     * Without this annotation the method is not reachable from JavaScript on API 17 and later.
     */
    @JavascriptInterface
    public void infosec_httpPost(String requestData) {
        networkEngine.handleWebViewXHR(requestData);
    }

}
