/*
 * Reason phrases for HTTP status codes, for responses that arrive without one.
 */
package cn.com.brivotia.mobile.http;

import org.apache.hc.core5.http.impl.EnglishReasonPhraseCatalog;

import java.util.Locale;

/**
 * HTTP状态码的标准描述，WebResourceResponse不接受空的描述
 */
public class HTTP_CODE {

    /**
     * 状态码的标准描述；非标准状态码返回"Unknown"
     */
    public static String GET_MESSAGE(int code) {
        String reason = code >= 100 && code < 600 ? EnglishReasonPhraseCatalog.INSTANCE.getReason(code, Locale.ENGLISH) : null;
        return null == reason ? "Unknown" : reason;
    }
}
