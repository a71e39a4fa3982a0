/*
 * Abstracts the computation, I/O and UI schedulers, plus a type-preserving transformer for
 * scheduling streams.
 */
package com.pelvador.cantonfair.http.schedulers;

import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;

public interface BaseSchedulerProvider {
    Scheduler computation();

    Scheduler io();

    Scheduler ui();

    <T> ObservableTransformer<T, T> applySchedulers();
}
