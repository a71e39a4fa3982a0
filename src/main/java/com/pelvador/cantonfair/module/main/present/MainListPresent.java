/*
 * Loads the broadcast list for an IMainListView. getBroadcastList sends the caller's field map
 * through the shared API chain and hands the MainListResponse to getBroadcastListFinish, or shows
 * the dealError message through showToast. Unlike the login presenters, it calls unSubscribe
 * before every request it starts.
 */
package com.pelvador.cantonfair.module.main.present;

import com.pelvador.cantonfair.base.AppConstants;
import com.pelvador.cantonfair.base.HostBasePresent;
import com.pelvador.cantonfair.data.MainListResponse;
import com.pelvador.cantonfair.http.ApiFactory;
import com.pelvador.cantonfair.http.ResponseTransformer;
import com.pelvador.cantonfair.http.schedulers.SchedulerProvider;

import io.reactivex.functions.Consumer;

import java.util.Map;

public class MainListPresent extends HostBasePresent implements IMainListContract.IMainListPresent {


    private final String TAG = "MainListPresent";
    private IMainListContract.IMainListView mainListView;

    /**
     * Hooks itself into the view through setPresenter when constructed.
     */
    public MainListPresent(IMainListContract.IMainListView mainListView) {
        this.mainListView = mainListView;
        this.mainListView.setPresenter(this);
    }


    @Override
    public void getBroadcastList(Map<String, String> map) {
        // Each call cancels the requests still running, so only the latest page reaches the
        // view, and adds its own subscription through addSubscribe.
        unSubscribe();
        addSubscribe(ApiFactory.getApiSingleton().getBroadcastList(AppConstants.getRequestBody(map))
                .compose(ResponseTransformer.<MainListResponse>handleResult())
                .compose(SchedulerProvider.getInstance().<MainListResponse>applySchedulers())
                .subscribe(new Consumer<MainListResponse>() {
                               @Override
                               public void accept(MainListResponse mainListResponse) {
                                   mainListView.getBroadcastListFinish(mainListResponse);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                String s = dealError(throwable, TAG);
                                mainListView.showToast(s);
                            }
                        }));

    }




    @Override
    public void unSubscribe() {
        super.unSubscribe();
    }

}
