package com.pelvador.cantonfair.module.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.base.AppConstants;
import com.pelvador.cantonfair.base.UserManger;
import com.pelvador.cantonfair.data.UserResponse;
import com.pelvador.cantonfair.http.ApiFactory;
import com.pelvador.cantonfair.module.login.LoginActivity;
import com.pelvador.cantonfair.widget.OutDialog;
import com.pelvador.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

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

/** Jobs 9-11: the broadcast screen's IM against the stub server, with a raw relay client as audience. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastImTest {
    private static final String PHONE = "13800138001", HOST = "10001";
    private ActivityController<BroadcastActivity> controller;
    private Audience audience;

    /** Signs the seller in, opens broadcast ilId and waits until the host has joined its group (seen by audience). */
    private BroadcastActivity open(String ilId, String group) throws Exception {
        StubServer.start();
        UserManger.saveToLocal(signIn(), RuntimeEnvironment.getApplication());
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        audience = new Audience("20001", "Ann");
        audience.call("join", "group", group);
        controller = Robolectric.buildActivity(BroadcastActivity.class, new Intent().putExtra("ilID", ilId)).setup();
        audience.await(m -> "tip".equals(m.getString("op")) && HOST.equals(m.getString("user")));
        idle();
        return controller.get();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (audience != null) audience.socket.close();
        idle();
    }

    @Test
    public void job9_audienceTextInChatListAndReplyReachesAudience() throws Exception {
        BroadcastActivity a = open("1001", "grp_1001");
        audience.call("send", "type", "Group", "peer", "grp_1001", "elems", elems("Text", "{\"type\":\"text\",\"text_content\":\"多少钱\"}"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(R.id.tv_star).performClick();
        waitFor(() -> a.findViewById(R.id.tv_star).getVisibility() == View.GONE);
        a.findViewById(R.id.iv_chat).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        RecyclerView rows = list.findViewById(R.id.recycle_view);
        layout(rows);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("多少钱", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_context)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.rl_root).performClick();
        Dialog chat = ShadowDialog.getLatestDialog();
        ((EditText) chat.findViewById(R.id.et_chat2)).setText("100元");
        chat.findViewById(R.id.send_tv).performClick();
        JSONObject reply = audience.await(m -> "msg".equals(m.getString("op")) && "Text".equals(m.getJSONArray("elems").getJSONObject(0).getString("t")));
        JSONObject text = JSON.parseObject(reply.getJSONArray("elems").getJSONObject(0).getString("v"));
        assertEquals("100元", text.getString("text_content"));
        assertEquals("20001", text.getString("target_id"));
        waitFor(() -> ((RecyclerView) chat.findViewById(R.id.recycle_view)).getAdapter().getItemCount() == 2);
    }

    @Test
    public void job10_joinTipShowsInOnlineListWithWelcome() throws Exception {
        BroadcastActivity a = open("1002", "grp_1002");
        Audience bob = new Audience("20002", "Bob");
        bob.call("join", "group", "grp_1002");
        RecyclerView online = a.findViewById(R.id.recycle_view);
        waitFor(() -> online.getAdapter().getItemCount() == 1);
        layout(online);
        assertEquals("Bob", ((TextView) online.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(" 欢迎光临，欢迎询价", ((TextView) online.getChildAt(0).findViewById(R.id.tv_wel)).getText().toString());
        bob.socket.close();
    }

    @Test
    public void job11_likesExitAndKickout() throws Exception {
        BroadcastActivity a = open("1003", "grp_1003");
        audience.call("send", "type", "Group", "peer", "grp_1003", "elems", elems("Custom", "{\"type\":\"3002\",\"likeNumber\":\"321\"}"));
        TextView likes = a.findViewById(R.id.tv_num);
        waitFor(() -> "321个赞".contentEquals(likes.getText()));
        audience.call("send", "type", "Group", "peer", "grp_1003", "elems", elems("Custom", "{\"type\":\"3003\"}"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof OutDialog && ShadowDialog.getLatestDialog().isShowing());
        // A kick-out carrying another token is not for this session; a second sign-in with the
        // same phone sends the real one.
        audience.call("send", "type", "C2C", "peer", HOST, "elems", elems("Custom", "{\"type\":\"user_kickout\",\"target_id\":\"" + HOST + "\",\"old_token\":\"x\"}"));
        Thread.sleep(200);
        idle();
        assertEquals(HOST, UserManger.getUserResponseId());
        signIn();
        waitFor(() -> UserManger.getUserResponseId() == null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Signs the seller in through the app's API; the code is read from the SMS stand-in's output. */
    private static UserResponse signIn() {
        PrintStream out = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sms, true));
        try {
            ApiFactory.getApiSingleton().getVerificationCode(AppConstants.getRequestBody(Collections.singletonMap("phone", PHONE))).blockingFirst();
        } finally {
            System.setOut(out);
        }
        Matcher m = Pattern.compile("code (\\d{6})").matcher(sms.toString());
        assertTrue(m.find());
        Map<String, String> p = new HashMap<>();
        p.put("phone", PHONE);
        p.put("code", m.group(1));
        return ApiFactory.getApiSingleton().login(AppConstants.getRequestBody(p)).blockingFirst().getData();
    }

    private static JSONArray elems(String type, String value) {
        JSONArray a = new JSONArray();
        a.add(new JSONObject().fluentPut("t", type).fluentPut("v", value));
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** An audience member: a raw line-JSON client of the IM relay, logged in with a valid signature. */
    private static class Audience {
        final Socket socket;
        final PrintWriter out;
        final BlockingQueue<JSONObject> in = new LinkedBlockingQueue<>();
        int ids;

        Audience(String user, String nick) throws Exception {
            socket = new Socket("localhost", 18444);
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread t = new Thread(() -> {
                try {
                    for (String line; (line = r.readLine()) != null; ) in.add(JSON.parseObject(line));
                } catch (Exception ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
            call("login", "user", user, "sig", StubServer.sign("im", user), "nick", nick);
        }

        /** Sends op with key/value pairs and checks the relay's ack. */
        void call(String op, Object... kv) throws InterruptedException {
            JSONObject req = new JSONObject().fluentPut("op", op).fluentPut("id", ++ids);
            for (int i = 0; i < kv.length; i += 2) req.put((String) kv[i], kv[i + 1]);
            out.println(req.toJSONString());
            int id = ids;
            assertEquals(0, await(m -> "ack".equals(m.getString("op")) && m.getIntValue("id") == id).getIntValue("code"));
        }

        /** The next line matching p (others are dropped), idling the app's main looper meanwhile. */
        JSONObject await(Predicate<JSONObject> p) throws InterruptedException {
            for (int i = 0; i < 500; i++) {
                idle();
                JSONObject m = in.poll(20, TimeUnit.MILLISECONDS);
                if (m != null && p.test(m)) return m;
            }
            throw new AssertionError("nothing from the relay");
        }
    }
}
