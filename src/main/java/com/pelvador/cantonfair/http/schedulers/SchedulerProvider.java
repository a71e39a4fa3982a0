/*
 * One shared provider hands out RxJava schedulers. applySchedulers bundles the io and main-thread
 * choice, so a request chain can add both with one compose call.
 */
package com.pelvador.cantonfair.http.schedulers;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Requests run on io, their results come back on the main thread.
 */
public class SchedulerProvider implements BaseSchedulerProvider {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final SchedulerProvider INSTANCE = new SchedulerProvider();

    public static SchedulerProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public Scheduler computation() {
        return Schedulers.computation();
    }

    @Override
    public Scheduler io() {
        return Schedulers.io();
    }

    @Override
    public Scheduler ui() {
        return AndroidSchedulers.mainThread();
    }

    @Override
    public <T> ObservableTransformer<T, T> applySchedulers() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // subscribeOn puts the upstream work, such as a network call, on the io pool.
                // observeOn moves every later step onto the main thread, so subscribers can touch
                // views.
                return upstream.subscribeOn(io()).observeOn(ui());
            }
        };
    }
}
