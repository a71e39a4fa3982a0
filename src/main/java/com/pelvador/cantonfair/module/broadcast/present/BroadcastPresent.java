/*
 * Presenter for the live-broadcast screen. Each request method turns a parameter map into a
 * request body, calls one endpoint on the shared API proxy, unwraps the server envelope, applies
 * the shared schedulers and reports the outcome to the view. Every subscription is handed to the
 * base class through addSubscribe, and unSubscribe defers to the base class. Most failures become
 * a toast built by dealError; broadcast-info failures go to a dedicated view callback instead.
 */
package com.pelvador.cantonfair.module.broadcast.present;

import com.pelvador.cantonfair.base.AppConstants;
import com.pelvador.cantonfair.base.HostBasePresent;
import com.pelvador.cantonfair.data.GoodsListResponse;
import com.pelvador.cantonfair.data.LiveInfoResponse;
import com.pelvador.cantonfair.http.ApiFactory;
import com.pelvador.cantonfair.http.ResponseTransformer;
import com.pelvador.cantonfair.http.schedulers.SchedulerProvider;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.Map;

import org.json.JSONObject;

public class BroadcastPresent extends HostBasePresent implements IBroadcastContract.IBroadcastPresent {
    /**
     * Fixed tag handed to dealError with each failure.
     */
    private final  String TAG = "BroadcastPresent";
    /**
     * The view given to the constructor; every callback and toast goes to it.
     */
    private IBroadcastContract.IBroadcastView broadcastView;

    public BroadcastPresent(IBroadcastContract.IBroadcastView view) {
        this.broadcastView = view;
        // Wires the pair both ways: the view receives this presenter as soon as the presenter is
        // built.
        broadcastView.setPresenter(this);
    }

    @Override
    public void unSubscribe() {
        super.unSubscribe();
    }


    @Override
    public void getGoodList(Map<String, String> params){
        // The chain runs request, unwrap and scheduling in that order, so a non-200 code or a
        // network failure reaches the second consumer instead of the first.
        Disposable disposable = ApiFactory.getApiSingleton().getGoodsList(AppConstants.getRequestBody(params))
                .compose(ResponseTransformer.<GoodsListResponse>handleResult())
                .compose(SchedulerProvider.getInstance().<GoodsListResponse>applySchedulers())
                .subscribe(new Consumer<GoodsListResponse>() {
                    @Override
                    public void accept(GoodsListResponse goodsListResponse) {
                        broadcastView.getGoodListFinish(goodsListResponse);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // dealError, given the throwable and TAG, supplies the text of the toast.
                        broadcastView.showToast(dealError(throwable,TAG));
                    }
                });
        addSubscribe(disposable);
    }

    @Override
    public void getBroadcastInfo(Map<String, String> params){
        Disposable disposable = ApiFactory.getApiSingleton().getBroadcastInfo(AppConstants.getRequestBody(params))
                .compose(ResponseTransformer.<LiveInfoResponse>handleResult())
                .compose(SchedulerProvider.getInstance().<LiveInfoResponse>applySchedulers())
                .subscribe(new Consumer<LiveInfoResponse>() {
                    @Override
                    public void accept(LiveInfoResponse liveInfoResponse) {
                        broadcastView.getBroadcastInfoFinish(liveInfoResponse);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Unlike the other requests, a failure here goes to getBroadcastInfoError
                        // rather than to a toast, carrying the same dealError text.
                        broadcastView.getBroadcastInfoError(dealError(throwable,TAG));
                    }
                });
        addSubscribe(disposable);
    }
    @Override
    public void getLikeNum(Map<String, String> params){
        // The server returns this count as JSON text in the data field, which is parsed below.
        Disposable disposable = ApiFactory.getApiSingleton().getLikeNum(AppConstants.getRequestBody(params))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String jsonString) throws Exception {
                        // A success without data arrives as an empty string, which JSONObject
                        // rejects with a JSONException; that exception reaches the error consumer
                        // and becomes a toast.
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // optInt yields 0 when likeNumber is absent or not numeric; for example
                        // {"likeNumber":12} gives "12" and {} gives "0".
                        int num = jsonObject.optInt("likeNumber");
                        return String.valueOf(num);
                    }
                })
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String likeNumber) {
                        broadcastView.getLikeNumFinish(likeNumber);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        broadcastView.showToast(dealError(throwable,TAG));
                    }
                });
        addSubscribe(disposable);
    }
    @Override
    public void starPlay(Map<String, String> params){
        Disposable disposable = ApiFactory.getApiSingleton().startLive(AppConstants.getRequestBody(params))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) {
                        // The response text is ignored; success alone signals that the live
                        // broadcast started.
                        broadcastView.starPlayFinish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        broadcastView.showToast(dealError(throwable,TAG));
                    }
                });
        addSubscribe(disposable);
    }
    @Override
    public void endPlay(Map<String, String> params){
        Disposable disposable = ApiFactory.getApiSingleton().endLive(AppConstants.getRequestBody(params))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) {
                        // As in starPlay, only the fact of success is passed on.
                        broadcastView.endPlayFinish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        broadcastView.showToast(dealError(throwable,TAG));
                    }
                });
        addSubscribe(disposable);
    }

    @Override
    public void pushPro(Map<String, String> params){
        Disposable disposable = ApiFactory.getApiSingleton().pushPro(AppConstants.getRequestBody(params))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) {
                        // Success shows a fixed toast, and the server's data is ignored.
                        broadcastView.showToast("推屏成功");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        broadcastView.showToast(dealError(throwable,TAG));
                    }
                });
        addSubscribe(disposable);
    }
}
