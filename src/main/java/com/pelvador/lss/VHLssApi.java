/*
 * Asks the server, with the access token and room id, for a room's publish information and
 * delivers the reply asynchronously to the caller's OkHttp callback.
 */
package com.pelvador.lss;

import com.pelvador.framework.VHAPI;

import okhttp3.Callback;

/**
 * 直播(推流)相关接口
 */
public final class VHLssApi {

    /**
     * 获取推流信息：push_urls、publish_server、log_info
     */
    public static void getPublishInfo(String roomId, String accessToken, Callback callback) {
        VHAPI.getOkHttpClient().newCall(VHAPI.getRequest("v1/lss/publish-info",
                VHAPI.getBaseBuilder(accessToken).add("room_id", roomId).build())).enqueue(callback);
    }
}
