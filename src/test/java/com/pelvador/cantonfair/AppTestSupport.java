package com.pelvador.cantonfair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelvador.cantonfair.base.AppConstants;
import com.pelvador.cantonfair.base.UserManger;
import com.pelvador.cantonfair.data.UserResponse;
import com.pelvador.cantonfair.http.ApiFactory;
import com.pelvador.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared by the app's tests: sign-in against the stub server, main looper waits, an IM audience client. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Signs the seller in through the app's API (the code read from the SMS stand-in's output); stores nothing. */
    public static UserResponse login(String phone) {
        // The stub server prints the SMS text to standard output, so the code can only be read by
        // capturing that output while the request runs.
        String code = sms(() -> ApiFactory.getApiSingleton()
                .getVerificationCode(AppConstants.getRequestBody(Collections.singletonMap("phone", phone))).blockingFirst());
        Map<String, String> p = new HashMap<>();
        p.put("phone", phone);
        p.put("code", code);
        return ApiFactory.getApiSingleton().login(AppConstants.getRequestBody(p)).blockingFirst().getData();
    }

    /** login, then stores the user as the sign-in screen does. */
    public static UserResponse signIn(String phone) {
        StubServer.start();
        UserResponse user = login(phone);
        UserManger.saveToLocal(user, RuntimeEnvironment.getApplication());
        return user;
    }

    /** Runs send and returns the code the stub server's SMS stand-in printed meanwhile. */
    public static String sms(Runnable send) {
        PrintStream out = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        // System.out is process-wide, so anything printed during send also lands in the buffer.
        // The finally block puts the original stream back even when send throws.
        System.setOut(new PrintStream(sms, true));
        try {
            send.run();
        } finally {
            System.setOut(out);
        }
        // Only the first "code " followed by six digits counts. If nothing matching was printed,
        // the test fails here instead of logging in with a null code.
        Matcher m = Pattern.compile("code (\\d{6})").matcher(sms.toString());
        assertTrue(m.find());
        return m.group(1);
    }

    /** A tap after the double-click guard's second (wall clock) has passed. */
    public static void click(View v) {
        // The guard measures wall-clock time, not looper time, so idling the looper would not get
        // past it. The extra millisecond keeps the tap clear of the boundary.
        sleep(1001);
        v.performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until done holds (up to 10 s of wall clock). */
    public static void waitFor(BooleanSupplier done) {
        // 500 rounds of 20 ms give about 10 s. Idling before each check runs anything the app
        // posted to the main looper. The final assert turns a timeout into a failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    public static void layout(RecyclerView rv) {
        // EXACTLY specs give the list a real size to lay out in. Without a layout pass it has no
        // child views, and getChildAt finds no rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A relay message body: one element with its type in "t" and its payload, usually a JSON
     * string, in "v".
     */
    public static JSONArray elems(String type, String value) {
        JSONArray a = new JSONArray();
        a.add(new JSONObject().fluentPut("t", type).fluentPut("v", value));
        return a;
    }

    /** An audience member: a raw line-JSON client of the IM relay, logged in with a valid signature. */
    public static class Audience {
        public final Socket socket;
        private final PrintWriter out;
        private final BlockingQueue<JSONObject> in = new LinkedBlockingQueue<>();
        private int ids;

        public Audience(String user, String nick) throws Exception {
            // 18444 is the port the stub IM relay listens on.
            socket = new Socket("localhost", 18444);
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // This reader queues every incoming line. It ends quietly once the socket is closed.
            // As a daemon thread it cannot keep the JVM alive.
            Thread t = new Thread(() -> {
                try {
                    for (String line; (line = r.readLine()) != null; ) in.add(JSON.parseObject(line));
                } catch (Exception ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
            // Login is sent only after the reader has started, because call blocks until the ack
            // shows up in the queue.
            call("login", "user", user, "sig", StubServer.sign("im", user), "nick", nick);
        }

        /** Sends op with key/value pairs and checks the relay's ack. */
        public void call(String op, Object... kv) throws InterruptedException {
            JSONObject req = new JSONObject().fluentPut("op", op).fluentPut("id", ++ids);
            // kv must alternate String key and value. An odd count throws on the missing value.
            for (int i = 0; i < kv.length; i += 2) req.put((String) kv[i], kv[i + 1]);
            out.println(req.toJSONString());
            // The id is copied into a local so the lambda can use it. Acks are matched by id, so
            // an ack for an earlier request is not taken for this one.
            int id = ids;
            assertEquals(0, await(m -> "ack".equals(m.getString("op")) && m.getIntValue("id") == id).getIntValue("code"));
        }

        /** The next line matching p (others are dropped), idling the app's main looper meanwhile. */
        public JSONObject await(Predicate<JSONObject> p) throws InterruptedException {
            // Lines that fail p are consumed and lost, so a later await cannot see them. The order
            // of awaits in a test therefore matters.
            for (int i = 0; i < 500; i++) {
                idle();
                JSONObject m = in.poll(20, TimeUnit.MILLISECONDS);
                if (m != null && p.test(m)) return m;
            }
            throw new AssertionError("nothing from the relay");
        }

        /** The data of the next custom message whose type is type. */
        public JSONObject awaitCustom(String type) throws InterruptedException {
            return custom(await(m -> "msg".equals(m.getString("op")) && type.equals(custom(m).getString("type"))));
        }

        private static JSONObject custom(JSONObject msg) {
            JSONObject e = msg.getJSONArray("elems").getJSONObject(0);
            // Only the first element is read. A non-Custom element yields an empty object, so a
            // type test on it fails instead of throwing.
            return "Custom".equals(e.getString("t")) ? JSON.parseObject(e.getString("v")) : new JSONObject();
        }
    }
}
