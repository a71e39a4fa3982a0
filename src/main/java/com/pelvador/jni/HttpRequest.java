/*
 * Sends HTTP GET requests and logs the body of a successful reply. httpGetAsyncRequest queues the
 * work on one shared background thread, so requests run one at a time in submission order, and
 * each runs httpGetSyncRequest. Failures are only printed as stack traces and nothing is returned
 * to the caller.
 */
package com.pelvador.jni;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpRequest {
    private static final String TAG= "HttpRequest";
    /**
     * A single worker thread means a slow request delays every later one; each can wait up to 15 s
     * to connect and 15 s per read.
     */
    private static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    public static void httpGetAsyncRequest(final String urlStr) {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run(){
                httpGetSyncRequest(urlStr);
            }
        });
    }

    public static void httpGetSyncRequest(String urlStr) {
        HttpURLConnection conn = null;
        try{
            URL url = new URL(urlStr);
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");

            // Any status other than 200 skips reading the body and logs nothing.
            int response = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == response) {
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder builder = new StringBuilder();

                String line;
                // readLine drops line terminators, so a body of "a\nb" is logged as "ab".
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                Log.d(TAG, "respone data: " + builder.toString());
            }

        }
        catch (Exception e) {
            // Malformed URLs and network errors end here, so callers never see an exception.
            e.printStackTrace();
        }
        finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }
}
