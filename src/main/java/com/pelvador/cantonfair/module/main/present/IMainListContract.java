/*
 * Declares the broadcast-list request and its callback. Unlike the login contract, the presenter
 * side also exposes unSubscribe, so a view can stop requests through the interface.
 */
package com.pelvador.cantonfair.module.main.present;

import com.pelvador.cantonfair.base.IHostBaseView;
import com.pelvador.cantonfair.data.MainListResponse;

import java.util.Map;

public interface IMainListContract {


    interface IMainListPresent {

        void getBroadcastList(Map<String, String> map);

        void unSubscribe();

    }

    interface IMainListView extends IHostBaseView<IMainListPresent> {

        void getBroadcastListFinish(MainListResponse mainListResponse);

    }

}
