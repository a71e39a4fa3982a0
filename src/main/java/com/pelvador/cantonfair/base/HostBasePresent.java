/*
 * Presenters hand each request's Disposable to addSubscribe and call unSubscribe when their view
 * goes away, which cancels all of them. dealError logs a failure and returns the text to show.
 */
package com.pelvador.cantonfair.base;

import android.util.Log;

import com.pelvador.cantonfair.http.exception.ApiException;
import com.pelvador.cantonfair.http.exception.CustomException;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Keeps a presenter's running requests and turns their failures into text for the user.
 */
public class HostBasePresent {
    private final CompositeDisposable disposables = new CompositeDisposable();

    protected void addSubscribe(Disposable disposable) {
        disposables.add(disposable);
    }

    public void unSubscribe() {
        // clear disposes the held requests but keeps the container usable, so the presenter can
        // subscribe again afterwards.
        disposables.clear();
    }

    protected String dealError(Throwable throwable, String tag) {
        // A failure that is already an ApiException keeps its code and text; any other Throwable
        // is mapped by CustomException.
        ApiException e = throwable instanceof ApiException ? (ApiException) throwable
                : CustomException.handleException(throwable);
        Log.e(tag, e.getCode() + " " + e.getDisplayMessage());
        return e.getDisplayMessage();
    }
}
