/*
 * Turns the server's ResponseJe envelope into a plain stream of its data. Code 200 yields the
 * data, and any other code becomes an ApiException error carrying the server's message, so
 * subscribers handle both cases in their success and error callbacks.
 */
package com.pelvador.cantonfair.http;

import com.pelvador.cantonfair.data.ResponseJe;
import com.pelvador.cantonfair.http.exception.ApiException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;

public class ResponseTransformer {
    /**
     * 处理返回值
     *
     */
    public static <T> ObservableTransformer<ResponseJe<T>, T> handleResult() {
        return new ObservableTransformer<ResponseJe<T>, T>() {
            @Override
            public ObservableSource<T> apply(Observable<ResponseJe<T>> httpResponseObservable) {
                // flatMap lets each envelope become either a one-item stream or an error stream.
                return httpResponseObservable.flatMap(new ResponseFunction<T>());
            }
        };
    }
    /**
     * 中转函数，根据与服务器约定的返回码进行统一的封装
     *
     */
    private static class ResponseFunction<T> implements Function<ResponseJe<T>, ObservableSource<T>> {
        @Override
        @SuppressWarnings("unchecked")
        public ObservableSource<T> apply(ResponseJe<T> tHttpResponse) {
            int code = tHttpResponse.getCode();
            String message = tHttpResponse.getMsg();
            if (code == 200) {
                // RxJava 2 rejects null items, so a success without data hands on an empty
                // string, the data of the answers (String) that may come without it.
                T data = tHttpResponse.getData();
                return Observable.just(data != null ? data : (T) "");
            }
            // Any code other than 200, for example 401, ends the stream with an ApiException
            // holding that code, with the message passed for both string arguments.
            return Observable.error(new ApiException(code, message,message));
        }
    }
}
