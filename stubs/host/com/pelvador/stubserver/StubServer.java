// Stub server: stands in for the app's back end, the SDK's cloud API, the IM relay and the stream
// ingest, all on this machine's loopback (HTTPS on 18443, IM on 18444, ingest on 18445).
package com.pelvador.stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StubServer {
    public static final int PORT = 18443;
    private static MockWebServer server;

    /** Starts every part once per JVM; if the port is taken (another class loader started it), assumes it runs. */
    public static synchronized void start() {
        if (server != null) return;
        MockWebServer s = new MockWebServer();
        try (InputStream in = new FileInputStream("stubs/data/server.p12")) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            s.useHttps(ssl.getSocketFactory(), false);
        } catch (Exception e) {
            throw new IllegalStateException("stub server key store", e);
        }
        s.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String path = r.getPath();
                if (path.startsWith("/sdk/")) return SdkApi.dispatch(r);
                if (path.startsWith("/api/") || path.startsWith("/fe-mobile/")) return AppBackend.dispatch(r);
                return new MockResponse().setResponseCode(404);
            }
        });
        try {
            s.start(InetAddress.getByName("localhost"), PORT);
        } catch (IOException e) {
            server = s;
            return;
        }
        server = s;
        ImRelay.start(18444);
        Ingest.start(18445);
    }

    /** Shared secret of the stub: lowercase hex MD5 of "stub-secret:" + kind + ":" + value. */
    public static String sign(String kind, String value) {
        return md5("stub-secret:" + kind + ":" + value);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on https://localhost:" + PORT);
        Thread.currentThread().join();
    }
}
