/*
 * Static helpers for calling the SDK HTTP API with OkHttp. Every form starts with the same five
 * fields: client, app id, package check, user id and access token. These come from PelvadorSDK
 * when the form is built, and each request carries its atom header and goes out as a POST.
 * PelvadorSDK.init must therefore have run first. initSDK blocks until the server answers, while
 * sendMsg queues the call and reports through a callback. Both clients are created lazily and
 * shared. ProgressRequestBody streams a file and posts progress updates to the main thread.
 */
package com.pelvador.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvador.logmanager.L;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * VHAPI封装了直播/点播api
 * 编码使用OKHTTP
 */

public final class VHAPI {
    private static final String TAG = "VHAPI";
    private static final String client = "android";
    /**
     * Created on the first getOkHttpClient call with a 10 s connect timeout, then reused for every
     * call.
     */
    private static OkHttpClient mOkHttpClient;
    public static OkHttpClient mCacheClient;

    public static OkHttpClient getOkHttpClient() {
        if (null == mOkHttpClient) {
            mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .build();
        }
        return mOkHttpClient;
    }

    /**
     * Callers add their own fields to the returned builder before build.
     */
    public static FormBody.Builder getBaseBuilder(String accessToken) {
        FormBody.Builder builder = new FormBody.Builder()
                .add("client", client)
                .add("app_id", PelvadorSDK.getInstance().APP_ID)
                .add("package_check", PelvadorSDK.getInstance().packageCheck)
                .add("third_party_user_id", PelvadorSDK.getInstance().mUserId)
                .add("access_token", accessToken);
        return builder;
    }

    /**
     * Same five fields as getBaseBuilder, as multipart form parts, for requests that also need
     * file parts.
     */
    public static MultipartBody.Builder getMultipartBodyBuild(String accessToken) {
        MultipartBody.Builder requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("client", client)
                .addFormDataPart("app_id", PelvadorSDK.getInstance().APP_ID)
                .addFormDataPart("package_check", PelvadorSDK.getInstance().packageCheck)
                .addFormDataPart("third_party_user_id", PelvadorSDK.getInstance().mUserId)
                .addFormDataPart("access_token", accessToken);
        return requestBody;
    }

    /**
     * With the default host, "v1/init/start" becomes the API base ending in /sdk/ followed by
     * v1/init/start.
     */
    public static Request getRequest(String url, RequestBody requestBody) {
        Request request = new Request.Builder()
                .addHeader("atom", PelvadorSDK.getInstance().mAtom)
                .url(PelvadorSDK.getInstance().mAPIHost + url)
                .post(requestBody)
                .build();
        return request;
    }

    /**
     * host and url are joined with no separator, so the caller must supply any slash.
     */
    public static Request getRequest(String host, String url, RequestBody requestBody) {
        Request request = new Request.Builder()
                .addHeader("atom", PelvadorSDK.getInstance().mAtom)
                .url(host + url)
                .post(requestBody)
                .build();
        return request;
    }

    /**
     * 初始化
     *
     * @return 服务端返回内容，失败时为null
     */
    public static String initSDK() {
        // Init uses the literal token "pelvador" because no access token exists before
        // initialization.
        FormBody.Builder build = getBaseBuilder("pelvador");
        // execute blocks the calling thread, so this must not run on the Android main thread.
        Call call = getOkHttpClient().newCall(getRequest("v1/init/start", build.build()));
        // Try-with-resources closes the response; a non-2xx status or an IOException both yield
        // null.
        try (Response response = call.execute()) {
            if (response.isSuccessful()) {
                String result = response.body().string();
                return result;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 客户端发送消息
     *
     * @param body        消息内容
     * @param accessToken 访问凭证
     * @param type        消息类型 服务端回调通用
     * @param channelId   频道号
     * @param roomId      房间id
     * @param callback    回调方法
     */
    public static void sendMsg(String body, String accessToken, String type, String channelId, String roomId, Callback callback) {
        // Defaults no_audit to "0".
        sendMsg(body, accessToken, type, channelId, roomId, "0", callback);
    }

    public static void sendMsg(String body, String accessToken, String type, String channelId, String roomId, String noAudit, Callback callback) {
        FormBody.Builder builder = getBaseBuilder(accessToken)
                .add("body", body)
                .add("type", type)
                .add("context", PelvadorSDK.getInstance().getmUserInfo())
                .add("channel_id", channelId)
                .add("no_audit", noAudit);
        // room_id is only sent when non-empty; channel_id is always sent.
        if (!TextUtils.isEmpty(roomId))
            builder.add("room_id", roomId);
        Call call = getOkHttpClient().newCall(getRequest("v1/message/send", builder.build()));
        // Without a callback, DefaultCallback logs the result.
        if (callback == null) {
            call.enqueue(new DefaultCallback());
        } else {
            call.enqueue(callback);
        }
    }

    public static OkHttpClient getCacheClient(Context context) {
        if (null == mCacheClient) {
            // 10485760 bytes is 10 MiB, stored in the cache directory of the first context passed;
            // later contexts are ignored once the client exists.
            Cache cache = new Cache(context.getCacheDir(), 10485760);
            mCacheClient = new OkHttpClient.Builder()
                    .cache(cache)
                    .connectTimeout(3L, TimeUnit.SECONDS)
                    .build();
        }
        return mCacheClient;
    }

    public static class ProgressRequestBody extends RequestBody {
        protected File file;
        protected String contentType;

        protected ProgressListener listener; // 进度
        private Handler handler;

        public ProgressRequestBody(String contentType, File file, ProgressListener listener) {
            this.file = file;
            this.contentType = contentType;
            this.listener = listener;
            // Bound to the main looper, so the listener runs on the main thread whichever thread
            // writes the body.
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse(contentType);
        }

        @Override
        public long contentLength() throws IOException {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            try (Source source = Okio.source(file)) {
                Buffer buf = new Buffer();
                // A one-element array lets the posted Runnables count down a shared value; they
                // run in posting order on one thread, so the updates are sequential.
                final Long[] remaining = {contentLength()};
                final Long total = contentLength();
                // Each read takes at most 2048 bytes and stops at -1; a 5000-byte file gives reads
                // of 2048, 2048 and 904.
                for (long readCount; (readCount = source.read(buf, 2048)) != -1; ) {
                    final long finalReadCount = readCount;
                    sink.write(buf, readCount);
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // For 5000 bytes, remaining goes 2952, 904, then 0, and only that
                                // last update reports done as true.
                                listener.onProgress(total, remaining[0] = remaining[0] - finalReadCount, remaining[0] == 0);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The failure reaches the call, so a cut upload is not sent as a whole one.
                throw e;
            }
        }

        public interface ProgressListener {
            void onProgress(long total, long remaining, boolean done);
        }
    }

    /**
     * 默认回调
     */
    public static class DefaultCallback implements Callback {

        @Override
        public void onFailure(Call call, IOException e) {
            // Logs only the failure message.
            L.e(TAG, e.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // string() reads the whole body into memory and closes it.
            L.i(TAG, response.body().string());
        }
    }
}
