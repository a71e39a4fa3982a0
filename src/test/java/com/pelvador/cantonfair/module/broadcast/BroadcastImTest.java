/*
 * Tests the broadcast screen's IM against the stub relay. In open, the seller signs in and an
 * Audience client ("20001") joins the group before the activity opens, then waits for the host's
 * join tip so the app's IM is known to be in the group. Tests then send group or C2C messages from
 * raw clients and check what the screen shows: chat rows, online rows with a welcome, likes, an
 * OutDialog. They also check what comes back, such as a reply carrying target_id, and what happens
 * to the stored user on a kick-out.
 */
package com.pelvador.cantonfair.module.broadcast;

import static com.pelvador.cantonfair.AppTestSupport.elems;
import static com.pelvador.cantonfair.AppTestSupport.idle;
import static com.pelvador.cantonfair.AppTestSupport.idleFor;
import static com.pelvador.cantonfair.AppTestSupport.layout;
import static com.pelvador.cantonfair.AppTestSupport.login;
import static com.pelvador.cantonfair.AppTestSupport.signIn;
import static com.pelvador.cantonfair.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvador.cantonfair.AppTestSupport.Audience;
import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.base.UserManger;
import com.pelvador.cantonfair.module.login.LoginActivity;
import com.pelvador.cantonfair.widget.OutDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** The broadcast screen's IM against the stub server, with a raw relay client as audience. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastImTest {
    /**
     * HOST is the relay user id the signed-in seller has; the join tip, the kick-out target and
     * the stored user id are all compared with it.
     */
    private static final String PHONE = "13800138001", HOST = "10001";
    private ActivityController<BroadcastActivity> controller;
    private Audience audience;

    /** Signs the seller in, opens broadcast ilId and waits until the host has joined its group (seen by audience). */
    private BroadcastActivity open(String ilId, String group) throws Exception {
        signIn(PHONE);
        audience = new Audience("20001", "Ann");
        audience.call("join", "group", group);
        controller = Robolectric.buildActivity(BroadcastActivity.class, new Intent().putExtra("ilID", ilId)).setup();
        // A tip for HOST proves the activity's IM client joined the group the audience is in.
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
    public void audienceTextInChatListAndReplyReachesAudience() throws Exception {
        BroadcastActivity a = open("1001", "grp_1001");
        // The Text element's value is itself JSON, and the screen reads its text_content, "多少钱".
        audience.call("send", "type", "Group", "peer", "grp_1001", "elems", elems("Text", "{\"type\":\"text\",\"text_content\":\"多少钱\"}"));
        // Permissions are granted only here, after the activity is open, because only this test
        // taps start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        idleFor(1000);
        a.findViewById(R.id.tv_star).performClick();
        waitFor(() -> a.findViewById(R.id.tv_star).getVisibility() == View.GONE);
        // The chat icon opens a list dialog with one row for the single audience message; tapping
        // its rl_root then opens the chat dialog.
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
        // await drops acks and other traffic until the first message whose first element is Text,
        // which is the host's reply.
        JSONObject reply = audience.await(m -> "msg".equals(m.getString("op")) && "Text".equals(m.getJSONArray("elems").getJSONObject(0).getString("t")));
        JSONObject text = JSON.parseObject(reply.getJSONArray("elems").getJSONObject(0).getString("v"));
        assertEquals("100元", text.getString("text_content"));
        // The reply is addressed to the audience member who asked, user 20001.
        assertEquals("20001", text.getString("target_id"));
        // The chat dialog's list must then hold the question and the reply, two items.
        waitFor(() -> ((RecyclerView) chat.findViewById(R.id.recycle_view)).getAdapter().getItemCount() == 2);
    }

    @Test
    public void joinTipShowsInOnlineListWithWelcome() throws Exception {
        BroadcastActivity a = open("1002", "grp_1002");
        // A second client whose join must add one row, "Bob", to the activity's online list.
        Audience bob = new Audience("20002", "Bob");
        bob.call("join", "group", "grp_1002");
        RecyclerView online = a.findViewById(R.id.recycle_view);
        waitFor(() -> online.getAdapter().getItemCount() == 1);
        layout(online);
        assertEquals("Bob", ((TextView) online.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // The welcome text starts with a space.
        assertEquals(" 欢迎光临，欢迎询价", ((TextView) online.getChildAt(0).findViewById(R.id.tv_wel)).getText().toString());
        // Closed here because tearDown only closes the audience field.
        bob.socket.close();
    }

    @Test
    public void likesExitAndKickout() throws Exception {
        BroadcastActivity a = open("1003", "grp_1003");
        // Custom type 3002 sets the like count from likeNumber, sent as the string "321" and shown
        // as "321个赞".
        audience.call("send", "type", "Group", "peer", "grp_1003", "elems", elems("Custom", "{\"type\":\"3002\",\"likeNumber\":\"321\"}"));
        TextView likes = a.findViewById(R.id.tv_num);
        waitFor(() -> "321个赞".contentEquals(likes.getText()));
        // Custom type 3003 must bring up a showing OutDialog.
        audience.call("send", "type", "Group", "peer", "grp_1003", "elems", elems("Custom", "{\"type\":\"3003\"}"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof OutDialog && ShadowDialog.getLatestDialog().isShowing());
        // A kick-out carrying another token is not for this session; a second sign-in with the
        // same phone sends the real one.
        audience.call("send", "type", "C2C", "peer", HOST, "elems", elems("Custom", "{\"type\":\"user_kickout\",\"target_id\":\"" + HOST + "\",\"old_token\":\"x\"}"));
        // Gives the relay wall-clock time to deliver, then runs what was posted; the stored user
        // must still be HOST because old_token "x" does not match.
        Thread.sleep(200);
        idle();
        assertEquals(HOST, UserManger.getUserResponseId());
        // login() does not store anything, but on the server it replaces the session. The app must
        // then clear its stored user and start LoginActivity.
        login(PHONE);
        waitFor(() -> UserManger.getUserResponseId() == null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
