/*
 * Sends the logout request for an ILoginOutView and reports the outcome: userLoginOutFinish on
 * success, or a dealError message through showToast on failure. The call follows the same chain as
 * the other presenters, with request body, result transformer and schedulers. Its subscription is
 * kept through addSubscribe so unSubscribe can drop it.
 */
package com.pelvador.cantonfair.module.main.present;

import com.pelvador.cantonfair.base.AppConstants;
import com.pelvador.cantonfair.base.HostBasePresent;
import com.pelvador.cantonfair.http.ApiFactory;
import com.pelvador.cantonfair.http.ResponseTransformer;
import com.pelvador.cantonfair.http.schedulers.SchedulerProvider;

import io.reactivex.functions.Consumer;

public class LoginOutPresent extends HostBasePresent implements ILoginOutContract.ILoginOutPresent {


    private final String TAG = "LoginOutPresent";
    private ILoginOutContract.ILoginOutView loginView;

    /**
     * Registers itself with the view through setPresenter as soon as it is built.
     */
    public LoginOutPresent(ILoginOutContract.ILoginOutView loginView) {
        this.loginView = loginView;
        this.loginView.setPresenter(this);
    }

    @Override
    public void userOutLogin() {
        // Logout sends no fields, so null is passed as the map, and the returned string is ignored
        // once the call succeeds.
        addSubscribe(ApiFactory.getApiSingleton().loginout(AppConstants.getRequestBody(null))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                               @Override
                               public void accept(String s) {
                                   loginView.userLoginOutFinish();
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                String s = dealError(throwable, TAG);
                                loginView.showToast(s);
                            }
                        }));

    }



    @Override
    public void unSubscribe() {
        super.unSubscribe();
    }
}
