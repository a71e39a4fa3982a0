/*
 * Declares the server endpoints as a Retrofit interface; each method POSTs to its path relative to
 * the base URL and returns an Observable of the ResponseJe envelope, which sends the request on
 * subscription and is unwrapped by ResponseTransformer.
 */
package com.pelvador.cantonfair.http;

import com.pelvador.cantonfair.data.GoodsListResponse;
import com.pelvador.cantonfair.data.LiveInfoResponse;
import com.pelvador.cantonfair.data.MainListResponse;
import com.pelvador.cantonfair.data.ResponseJe;
import com.pelvador.cantonfair.data.UserResponse;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.FormBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IApiModel {
    /**
     * FormBody is already a RequestBody, so Retrofit sends these forms exactly as built instead of
     * passing them through the FastJson converter.
     */
    @POST("api/message/send-message")
    Observable<ResponseJe<String>> pushPro(@Body FormBody body);
    @POST("api/auth/login")
    Observable<ResponseJe<UserResponse>> login(@Body FormBody body);
    @POST("api/auth/logout")
    Observable<ResponseJe<String>> loginout(@Body FormBody body);
    @POST("api/code/send")
    Observable<ResponseJe<String>> getVerificationCode(@Body FormBody body);
    @POST("api/inav/list")
    Observable<ResponseJe<MainListResponse>> getBroadcastList(@Body FormBody body);
    @POST("api/livegood/list")
    Observable<ResponseJe<GoodsListResponse>> getGoodsList(@Body FormBody body);
    @POST("api/inav/get-master-info")
    Observable<ResponseJe<LiveInfoResponse>> getBroadcastInfo(@Body FormBody body);
    @POST("api/inav/getOnlineCountInfo")
    Observable<ResponseJe<String>> getLikeNum(@Body FormBody body);
    @POST("api/inav/start-live")
    Observable<ResponseJe<String>> startLive(@Body FormBody body);
    @POST("api/inav/end-live")
    Observable<ResponseJe<String>> endLive(@Body FormBody body);
    /**
     * Unlike the others, this path has no api/ prefix and takes a map, which the FastJson
     * converter serializes as a JSON body.
     */
    @POST("cre-broadcast/api/audience/msg/pushMsg")
    Observable<ResponseJe<String>> pushMsg(@Body Map<String, Object> params);
}
