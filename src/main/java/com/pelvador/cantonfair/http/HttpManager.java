/*
 * Builds the single Retrofit client that IApiModel calls go through, and signs form parameters
 * before they are sent. setBaseUrl must run before the first getInstance, because the constructor
 * reads BASE_URL once while building Retrofit, and later changes never reach the built service.
 * getRequestBody stamps the time, has getParam add an MD5 signature over the sorted entries, and
 * packs the map into a form body.
 */
package com.pelvador.cantonfair.http;

import com.pelvador.framework.utils.Md5Encode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.fastjson.FastJsonConverterFactory;

public class HttpManager {
    public  static String BASE_URL;
    private  static OkHttpClient okHttpClient;
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built manager.
     */
    private volatile static HttpManager instance = null;
    private  static retrofit2.Retrofit retrofit;
    private  IApiModel apiService;
    public static void setBaseUrl(String host) {
        BASE_URL = "https://"+host;
    }

    public static String getBaseUrl() {
        return BASE_URL;
    }
    /**
     * 单例化
     */
    private HttpManager() {
        initOkHttp();
        initRetrofit();
    }
    /*
     * 获取HttpManager
     */
    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }
    /**
     * 初始化OKHttpClient,设置超时时间
     */
    private void initOkHttp() {
        // Only the connect timeout is set, to five seconds; read and write timeouts keep OkHttp's
        // defaults.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
    }
    /**
     * 设置retrofit
     */
    private void initRetrofit() {
        retrofit = new retrofit2.Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(BASE_URL)
                .addConverterFactory(FastJsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        apiService = retrofit.create(IApiModel.class);
    }
    public IApiModel getApiService() {
        return apiService;
    }

    private static HashMap<String, String> getParam(HashMap<String, String> hashMap) {
        String secretKey = "YOUR_SIGN_KEY";
        Object[] keys = hashMap.keySet().toArray();
        // Sorting makes the signature independent of HashMap order; for example {b=2, a=1} signs
        // the key string followed by a1b2 followed by the key string again.
        Arrays.sort(keys);
        String sign = secretKey;
        for (int i = 0; i < keys.length; i++) {
            sign = sign + keys[i] +  hashMap.get(keys[i]);
        }
        sign = sign +secretKey;

        // An existing sign entry is part of the signed text and is then overwritten; the caller's
        // map is changed in place and returned.
        hashMap.put("sign", Md5Encode.getMD5(sign));

        return hashMap;
    }

    public static RequestBody getRequestBody(HashMap<String,String> body){
        // Added before signing, so the Unix-second timestamp is covered by the signature.
        body.put("signed_at",String.valueOf(System.currentTimeMillis()/1000));
        HashMap<String, String> hashMap = getParam(body);

        FormBody.Builder builder= new FormBody.Builder();
        for (String key : hashMap.keySet()){
            builder.add(key, hashMap.get(key));
        }
        return builder.build();
    }
}
