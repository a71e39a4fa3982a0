/*
 * Hands out one shared IApiModel proxy: the first call takes it from the HttpManager singleton
 * under a lock, and later calls reuse it.
 */
package com.pelvador.cantonfair.http;

public class ApiFactory {
    protected static final Object monitor = new Object();
    static IApiModel apiSingleton = null;

    public static IApiModel getApiSingleton() {
        synchronized (monitor) {
            if (ApiFactory.apiSingleton == null) ApiFactory.apiSingleton = HttpManager.getInstance().getApiService();
            return ApiFactory.apiSingleton;
        }
    }
}
