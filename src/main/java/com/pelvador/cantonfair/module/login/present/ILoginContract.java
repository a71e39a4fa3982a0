/*
 * Pairs the login presenter's two requests with the view callbacks that report their results.
 * IHostBaseView supplies setPresenter and showToast, which LoginPresent also calls on the view.
 */
package com.pelvador.cantonfair.module.login.present;

import com.pelvador.cantonfair.base.IHostBaseView;
import com.pelvador.cantonfair.data.UserResponse;

import java.util.Map;

public interface ILoginContract {

    interface ILoginPresent {

        void getVerificationCode(Map<String, String> map);

        void userLogin(Map<String, String> map);
    }


    interface ILoginView extends IHostBaseView<ILoginContract.ILoginPresent> {

        void getVerificationCodeFinish();

        void userLoginFinish(UserResponse userResponse);
    }
}
