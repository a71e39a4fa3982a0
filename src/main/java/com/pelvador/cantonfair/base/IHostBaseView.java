package com.pelvador.cantonfair.base;

/**
 * A screen driven by a presenter of type P.
 */
public interface IHostBaseView<P> {

    void setPresenter(P presenter);

    void showToast(String message);
}
