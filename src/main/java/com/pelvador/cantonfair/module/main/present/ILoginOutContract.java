/*
 * Declares the logout request, which takes no parameters, and the view callback fired when it
 * succeeds.
 */
package com.pelvador.cantonfair.module.main.present;

import com.pelvador.cantonfair.base.IHostBaseView;

public interface ILoginOutContract {

    interface ILoginOutPresent {

        void userOutLogin();

    }

    interface ILoginOutView extends IHostBaseView<ILoginOutPresent> {

        void userLoginOutFinish();

    }

}
