/*
 * Runs the two login network requests for an ILoginView. Each method wraps the field map in a
 * request body and sends it through the shared API singleton. It then applies
 * ResponseTransformer.handleResult and the scheduler transformer, and registers the subscription
 * with addSubscribe so unSubscribe can drop it. Success calls the matching view callback, and any
 * error is turned into a message by dealError and shown through the view's showToast.
 */
package com.pelvador.cantonfair.module.login.present;

import com.pelvador.cantonfair.base.AppConstants;
import com.pelvador.cantonfair.base.HostBasePresent;
import com.pelvador.cantonfair.data.UserResponse;
import com.pelvador.cantonfair.http.ApiFactory;
import com.pelvador.cantonfair.http.ResponseTransformer;
import com.pelvador.cantonfair.http.schedulers.SchedulerProvider;

import io.reactivex.functions.Consumer;

import java.util.Map;

public class LoginPresent extends HostBasePresent implements ILoginContract.ILoginPresent {

    private final String TAG = "LoginPresent";
    private ILoginContract.ILoginView loginView;

    /**
     * The presenter attaches itself to the view when it is constructed, so creating it is all a
     * view needs to do to get its presenter.
     */
    public LoginPresent(ILoginContract.ILoginView loginView) {
        this.loginView = loginView;
        this.loginView.setPresenter(this);
    }

    @Override
    public void getVerificationCode(Map<String, String> map) {
        // The result string is ignored; only success or failure matters to the view.
        addSubscribe(ApiFactory.getApiSingleton().getVerificationCode(AppConstants.getRequestBody(map))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(result -> loginView.getVerificationCodeFinish(),
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                String s = dealError(throwable, TAG);
                                loginView.showToast(s);

                            }
                        }));
    }

    @Override
    public void userLogin(Map<String, String> map) {
        // The UserResponse goes to the view as received, and the view saves it locally.
        addSubscribe(ApiFactory.getApiSingleton().login(AppConstants.getRequestBody(map))
                .compose(ResponseTransformer.<UserResponse>handleResult())
                .compose(SchedulerProvider.getInstance().<UserResponse>applySchedulers())
                .subscribe(new Consumer<UserResponse>() {
                               @Override
                               public void accept(UserResponse userResponse) {
                                   loginView.userLoginFinish(userResponse);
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
