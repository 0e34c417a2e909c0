/*
 * The app's own network client for WebView requests: NetworkEngine hands it the pages and XHRs of
 * the listed hosts.
 */
package cn.com.brivotia.mobile.webview;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * 由App实现的网络请求接口，处理WebView中被拦截的请求
 */
public interface WebViewNetworker {

    /**
     * @param url     请求地址
     * @param method  请求方法，可能为空
     * @param headers 请求头，JSON文本
     * @param body    请求体，可能为null
     */
    HttpResult handleNetworkRequest(String url, String method, String headers, String body) throws IOException, JSONException;

    /**
     * 请求结果
     */
    class HttpResult {
        private final int responseCode;
        private final String responseMsg;
        private final JSONObject responseHeaders;
        private final InputStream responseBody;

        public HttpResult(int responseCode, String responseMsg, JSONObject responseHeaders, InputStream responseBody) {
            this.responseCode = responseCode;
            this.responseMsg = responseMsg;
            this.responseHeaders = responseHeaders;
            this.responseBody = responseBody;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getResponseMsg() {
            return responseMsg;
        }

        public JSONObject getResponseHeaders() {
            return responseHeaders;
        }

        public InputStream getResponseBody() {
            return responseBody;
        }
    }
}
