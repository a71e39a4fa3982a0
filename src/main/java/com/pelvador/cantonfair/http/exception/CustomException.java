/*
 * Holds the app's error codes and maps a raw Throwable from a request to an ApiException with one
 * of them and a short user-facing Chinese message. The original message is logged first, and a
 * fixed text replaces it when it is empty.
 */
package com.pelvador.cantonfair.http.exception;

import android.net.ParseException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class CustomException {
    // 登录失效
    public static final int NETWORK_LOGIN = 401;

    /**
     * 未知错误
     */
    public static final int UNKNOWN = 1000;
    /**
     * 解析错误
     */
    public static final int PARSE_ERROR = 1001;
    /**
     * 网络错误
     */
    public static final int NETWORK_ERROR = 1002;
    /**
     * 协议出错
     */
    public static final int HTTP_ERROR = 1003;

    public static ApiException handleException(Throwable e) {
        ApiException apiException;
        String msg = e.getMessage();
        if (TextUtils.isEmpty(msg)) {
            msg = "Error: e.getMessage().toString() null";
        }
        Log.e("ApiException", msg);
         // JSON and parse failures map to PARSE_ERROR; refused connections, unknown hosts and
         // socket timeouts map to NETWORK_ERROR, with two different texts.
         if (e instanceof JSONException
                || e instanceof org.json.JSONException
                || e instanceof ParseException) {
            apiException = new ApiException(PARSE_ERROR, "解析异常");
        } else if (e instanceof ConnectException) {
            apiException = new ApiException(NETWORK_ERROR, "网络错误");
        } else if (e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
            apiException = new ApiException(NETWORK_ERROR, "网络连接异常");
        } else {
            // Everything else, including an ApiException passed in, becomes UNKNOWN carrying the
            // raw or fallback message.
            apiException = new ApiException(UNKNOWN, msg);
        }
        return apiException;
    }
}
