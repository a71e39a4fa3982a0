/*
 * Pairs the broadcast view's callbacks with the presenter's requests. Each request method takes
 * request parameters, and when its call ends, BroadcastPresent answers through the matching Finish
 * callback, a toast, or getBroadcastInfoError.
 */
package com.pelvador.cantonfair.module.broadcast.present;

import com.pelvador.cantonfair.base.IHostBaseView;
import com.pelvador.cantonfair.data.GoodsListResponse;
import com.pelvador.cantonfair.data.LiveInfoResponse;

import java.util.Map;

public interface IBroadcastContract {

    interface IBroadcastView extends IHostBaseView<IBroadcastPresent> {

        void getGoodListFinish(GoodsListResponse result);

        void getBroadcastInfoFinish(LiveInfoResponse result);
        void getLikeNumFinish(String result);
        void starPlayFinish();
        void endPlayFinish();
        /**
         * Receives the error text for a failed broadcast-info request in place of a toast.
         */
        void getBroadcastInfoError(String error);

    }

    interface IBroadcastPresent {

        void getGoodList(Map<String, String> params);
        void getBroadcastInfo(Map<String, String> params);
        void getLikeNum(Map<String, String> params);

        void starPlay(Map<String, String> params);
        void endPlay(Map<String, String> params);
        void pushPro(Map<String, String> params);

        void unSubscribe();
    }
}
