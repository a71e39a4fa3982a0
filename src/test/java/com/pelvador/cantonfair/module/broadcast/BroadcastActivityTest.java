/*
 * Robolectric tests that drive BroadcastActivity against the stub server. Each test signs a seller
 * in, grants camera and audio, and builds the activity with an "ilID" extra. goLive adds an
 * Audience relay client that joins "grp_" plus the id before the activity opens, so it sees the
 * host's join tip and the stream_start and stream_over custom messages. Pushing is checked through
 * Ingest byte counts keyed "lss_" plus the id. Each test uses a different broadcast id, so those
 * counters and the list status are not shared between tests. The controller and audience are
 * fields so tearDown can release them after every test.
 */
package com.pelvador.cantonfair.module.broadcast;

import static com.pelvador.cantonfair.AppTestSupport.idle;
import static com.pelvador.cantonfair.AppTestSupport.idleFor;
import static com.pelvador.cantonfair.AppTestSupport.layout;
import static com.pelvador.cantonfair.AppTestSupport.signIn;
import static com.pelvador.cantonfair.AppTestSupport.sleep;
import static com.pelvador.cantonfair.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvador.cantonfair.AppTestSupport.Audience;
import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.base.AppConstants;
import com.pelvador.cantonfair.data.MainListResponse;
import com.pelvador.cantonfair.http.ApiFactory;
import com.pelvador.cantonfair.http.ResponseTransformer;
import com.pelvador.cantonfair.widget.EndDialog;
import com.pelvador.cantonfair.widget.OutDialog;
import com.pelvador.cantonfair.widget.ProDialog;
import com.pelvador.stubserver.Ingest;
import com.pelvador.stubserver.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The broadcast screen opened as the list's start button opens it, pushing to the stub ingest. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastActivityTest {
    /**
     * Both signIn calls in a test use this phone; signIn starts the stub server, logs in and
     * stores the user as the sign-in screen does.
     */
    private static final String PHONE = "13800138001";
    /**
     * Holds the most recent activity only, so a test that opens twice must destroy the first one
     * itself.
     */
    private ActivityController<BroadcastActivity> controller;
    /**
     * Stays null unless goLive ran, which lets tearDown skip closing a socket.
     */
    private Audience audience;

    /**
     * Permissions are granted before setup(), so the activity already sees them while it is
     * created, started and resumed.
     */
    private BroadcastActivity open(String ilId) {
        signIn(PHONE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(BroadcastActivity.class, new Intent().putExtra("ilID", ilId)).setup();
        return controller.get();
    }

    /** Opens ilId with an audience in its group, waits for the host's join, taps start and waits for the push. */
    private BroadcastActivity goLive(String ilId) throws Exception {
        // The audience joins before the activity exists, so the host's later join reaches it as a
        // tip.
        audience = new Audience("20009", "Zoe");
        audience.call("join", "group", "grp_" + ilId);
        BroadcastActivity a = open(ilId);
        // The predicate skips tips about user 20009 (the audience itself), so it waits for the
        // host's join.
        audience.await(m -> "tip".equals(m.getString("op")) && !"20009".equals(m.getString("user")));
        // Advances the main looper clock by 600 ms so that work posted with a delay while opening
        // runs before start is tapped.
        idleFor(600);
        // A direct performClick, not AppTestSupport.click, so there is no one-second wait for the
        // double-click guard.
        a.findViewById(R.id.tv_star).performClick();
        // The start button hides once pushing has begun, and the audience then receives
        // stream_start.
        waitFor(() -> a.findViewById(R.id.tv_star).getVisibility() == View.GONE);
        audience.awaitCustom("stream_start");
        // Push is proven only when the ingest has counted bytes for this stream key.
        waitFor(() -> Ingest.bytes("lss_" + ilId) > 0);
        return a;
    }

    @BeforeClass
    public static void server() {
        StubServer.start(); // before the app starts its SDK
    }

    @After
    public void tearDown() throws Exception {
        // The activity is paused, stopped and destroyed before the socket closes, and idle() runs
        // whatever that teardown posts.
        if (controller != null) controller.pause().stop().destroy();
        if (audience != null) audience.socket.close();
        idle();
    }

    @Test
    public void openFillsRoomAndFailedLoadOffersExit() {
        // Broadcast 1004 belongs to this seller, so its likes and company name fill in and the
        // start button stays visible.
        BroadcastActivity a = open("1004");
        TextView likes = a.findViewById(R.id.tv_num);
        waitFor(() -> "151个赞".contentEquals(likes.getText()));
        waitFor(() -> "华南陶瓷进出口".contentEquals(((TextView) a.findViewById(R.id.tv_name)).getText()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_star).getVisibility());
        // Destroyed here because open() replaces the controller field, and tearDown would only
        // release the second activity.
        controller.pause().stop().destroy();

        // Opening another seller's broadcast must fail to load and offer an OutDialog titled
        // "直播不存在"; its exit button finishes the activity.
        BroadcastActivity other = open("2001"); // another seller's broadcast
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof OutDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog out = ShadowDialog.getLatestDialog();
        assertEquals("直播不存在", ((TextView) out.findViewById(R.id.tv_title)).getText().toString());
        out.findViewById(R.id.tv_exit).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void goLivePauseResumeAndEnd() throws Exception {
        BroadcastActivity a = goLive("1005");
        // Pausing and stopping must end the stream (stream_over) and bring back the start button;
        // resuming must announce stream_start again.
        controller.pause().stop();
        audience.awaitCustom("stream_over");
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_star).getVisibility());
        controller.restart().resume();
        audience.awaitCustom("stream_start");
        waitFor(() -> a.findViewById(R.id.tv_star).getVisibility() == View.GONE);
        // A snapshot taken after the resume, so growth past it proves the push restarted rather
        // than counting old bytes.
        long sent = Ingest.bytes("lss_1005");
        waitFor(() -> Ingest.bytes("lss_1005") > sent);

        // The close icon must show an EndDialog, and tapping tv_cancle and then pressing back must
        // both leave it showing; only tv_over ends the broadcast.
        a.findViewById(R.id.iv_close).performClick();
        Dialog end = ShadowDialog.getLatestDialog();
        assertTrue(end instanceof EndDialog && end.isShowing());
        end.findViewById(R.id.tv_cancle).performClick();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(end.isShowing());
        end.findViewById(R.id.tv_over).performClick();
        waitFor(a::isFinishing);
        // Reads the list straight from the API. ResponseTransformer.handleResult unwraps the data,
        // and after the end broadcast 1005 must report status 2.
        MainListResponse list = ApiFactory.getApiSingleton().getBroadcastList(AppConstants.getRequestBody(null))
                .compose(ResponseTransformer.<MainListResponse>handleResult()).blockingFirst();
        assertEquals(2, list.getData().stream().filter(b -> "1005".equals(b.getIlId())).findFirst().get().getBroadcastStatus());
    }

    @Test
    public void goodsPushCameraSwitchAndNetworkLoss() throws Exception {
        // Covers three things on a live stream: pushing a product, switching the camera, and
        // handling loss of the network.
        BroadcastActivity a = goLive("1006");
        a.findViewById(R.id.iv_pro).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProDialog);
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.recycle_view);
        // The RecyclerView has no child rows until it is measured and laid out, so getChildAt(0)
        // needs this.
        layout(rows);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("青花瓷盘 1号", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // Tapping the first of the three products must toast "推屏成功" and send the audience a custom
        // "3001" message with goods_id 501.
        rows.getChildAt(0).performClick();
        waitFor(() -> "推屏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(501, audience.awaitCustom("3001").getIntValue("goods_id"));

        // The expected id 1 - camera assumes the ids 0 and 1, so a switch toggles 0 to 1 or 1 to
        // 0.
        int camera = ShadowCamera.getLastOpenedCameraId();
        sleep(2001); // the capture view takes one switch per 2 s of wall clock
        a.findViewById(R.id.iv_camera).performClick();
        assertEquals(1 - camera, ShadowCamera.getLastOpenedCameraId());

        // A null active network plus the connectivity broadcast stands for a dropped connection.
        // The activity must stop pushing, show start again and toast "网络断开链接".
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_star).getVisibility());
        assertEquals("网络断开链接", ShadowToast.getTextOfLatestToast());
        // The first sleep lets bytes already in flight reach the ingest; the count must then stay
        // flat through the next 500 ms.
        sleep(300);
        long sent = Ingest.bytes("lss_1006");
        sleep(500);
        assertEquals(sent, Ingest.bytes("lss_1006"));
    }
}
