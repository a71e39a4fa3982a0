/*
 * Robolectric tests that push live video from the capture views, the pusher classes and the
 * screen-record service to the local stub server and its ingest. Progress is watched through the
 * listener, the ingest's byte count per room and the bodies of message/send requests. setUp starts
 * the stub server, points the SDK at it without starting its service, wraps the shared OkHttp
 * client to record those bodies and registers two cameras. tearDown restores the service flag and
 * the original client, since both live in static state that outlasts one test. Every wait goes
 * through await, which idles the main looper while polling.
 */
package com.pelvador.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.VHAPI;
import com.pelvador.lss.push.VHLivePusher;
import com.pelvador.lss.push.VHScreenRecordService;
import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.stubserver.Ingest;
import com.pelvador.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LivePusherTest {
    /**
     * Holds listener states, error texts and message/send bodies in one list, so a wait can look
     * for any of them and a failed wait prints all of them.
     */
    private final List<Object> seen = new CopyOnWriteArrayList<>();
    private Activity activity;
    private OkHttpClient client;
    /**
     * Error texts get an "error " prefix, which the checks for expected or absent errors match on;
     * events are not recorded.
     */
    private final VHPlayerListener listener = new VHPlayerListener() {
        @Override
        public void onStateChanged(Constants.State state) {
            seen.add(state);
        }

        @Override
        public void onEvent(int type, String msg) {
        }

        @Override
        public void onError(int type, int code, String msg) {
            seen.add("error " + msg);
        }
    };

    @Before
    public void setUp() {
        StubServer.start();
        PelvadorSDK.getInstance().setStartService(false);
        PelvadorSDK.getInstance().init(RuntimeEnvironment.getApplication(), "pelvador-demo", "u1", "localhost:18443");
        client = VHAPI.getOkHttpClient();
        // The interceptor writes each request body into a buffer to read it, then sends the
        // request on unchanged; only bodies of paths ending in message/send are kept, and that is
        // where the tests look for live_start and live_over.
        ReflectionHelpers.setStaticField(VHAPI.class, "mOkHttpClient", client.newBuilder().addInterceptor(chain -> {
            Buffer body = new Buffer();
            chain.request().body().writeTo(body);
            if (chain.request().url().encodedPath().endsWith("message/send")) seen.add(body.readUtf8());
            return chain.proceed(chain.request());
        }).build());
        // Camera 0 gets facing 0 and camera 1 facing 1, the Android values for back and front, so
        // tests can switch between a back and a front camera.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        PelvadorSDK.getInstance().setStartService(true);
        ReflectionHelpers.setStaticField(VHAPI.class, "mOkHttpClient", client);
    }

    /** Publish info, the ingest gets the room's stream, live_start; pause, resume, release. */
    @Test
    public void pushesRoomToIngestPausesAndResumes() throws Exception {
        VHVideoCaptureView view = new VHVideoCaptureView(activity);
        VHLivePushConfig config = new VHLivePushConfig(2);
        config.screenOri = 1;
        VHLivePusher pusher = new VHLivePusher(view, new VHAudioCapture(), config);
        pusher.setListener(listener);
        view.switchCamera();
        pusher.start("R-push", StubServer.sign("sdk", "R-push"));
        // START from the listener together with a non-zero ingest count for R-push shows that data
        // is flowing for the room.
        await(() -> seen.contains(Constants.State.START) && Ingest.bytes("R-push") > 0);
        await(() -> seen.stream().anyMatch(o -> o.toString().contains("live_start")));

        pusher.pause();
        assertEquals(Constants.State.STOP, pusher.getState());
        await(() -> seen.stream().anyMatch(o -> o.toString().contains("live_over")));
        // Pausing reports STOP and sends live_over; the count sampled 300 ms after the pause must
        // not change over the next 300 ms, so no data flows while paused.
        Thread.sleep(300);
        long paused = Ingest.bytes("R-push");
        Thread.sleep(300);
        assertEquals(paused, Ingest.bytes("R-push"));

        // Resuming must restart the flow to the same room, seen as the count rising past its
        // paused value.
        pusher.resume();
        await(() -> Ingest.bytes("R-push") > paused);
        // After release the state is END and resumeAble is false, unlike a failed connect, after
        // which resumeAble stays true.
        pusher.release();
        assertEquals(Constants.State.END, pusher.getState());
        assertFalse(pusher.resumeAble());
        // The assertion message is the whole list, so a failure shows every state, body and error
        // seen.
        assertFalse(seen.toString(), seen.stream().anyMatch(o -> o.toString().startsWith("error")));
    }

    /** An ingest that cannot be reached is reported as an error and leaves the pusher stopped. */
    @Test
    public void unreachableIngestReportsErrorAndStops() throws Exception {
        // No capture view and no audio capture: only the connect attempt matters, and nothing is
        // expected to listen on port 1 of localhost.
        LivePusher pusher = new LivePusher(null, null, new VHLivePushConfig(1));
        pusher.setListener(listener);
        pusher.start("rtmp://localhost:1/live/R-none");
        await(() -> seen.contains("error 连接服务器失败！"));
        assertEquals(Constants.State.STOP, pusher.getState());
        assertTrue(pusher.resumeAble());
    }

    /** Camera switch (throttled to one per 2 s), flash on the back camera only, zoom, fit draw mode. */
    @Test
    public void captureViewCameraFlashZoomAndDrawMode() throws Exception {
        VHVideoCaptureView view = new VHVideoCaptureView(activity);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // The parent's 1000x1000 box is what the draw-mode layout below is computed against.
        activity.setContentView(parent, new ViewGroup.LayoutParams(1000, 1000));
        view.setBeautyLevel(3); // kept for init
        view.setFilterEnable(false);
        view.init(new VHLivePushConfig(2));
        // switchCamera is expected to return 1, the front camera registered in setUp, on which
        // turning the flash on is refused.
        assertEquals(1, view.switchCamera());
        assertFalse(view.changeFlash(true));
        // Asking for camera 0 right after the switch is expected to return 1; after sleeping past
        // the 2 s window the same call returns 0.
        assertEquals(1, view.changeCamera(0));
        Thread.sleep(2100);
        assertEquals(0, view.changeCamera(0));
        // The private camera field is read to check the parameters the view set on it.
        Camera camera = ReflectionHelpers.getField(view, "mCamera");
        assertTrue(view.changeFlash(true));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        Camera.Parameters p = camera.getParameters();
        // The parameters are given zoom support with a maximum of 10, so a zoom of 3 lies within
        // range.
        p.set("zoom-supported", "true");
        p.set("max-zoom", "10");
        camera.setParameters(p);
        view.setZoom(3);
        assertEquals(3, camera.getParameters().getZoom());
        // the first finger is taken, so a second one's pinch reaches the view
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        // Idling before and after setCameraDrawMode lets the layout changes posted to the main
        // thread run.
        shadowOf(Looper.getMainLooper()).idle();
        view.setCameraDrawMode(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The asserted numbers match a 9:16 frame fitted in the 1000x1000 parent: width 1000*9/16
        // = 562.5 and left margin (1000 − 562.5)/2 = 218.75, both cut to whole pixels.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(562, lp.width);
        assertEquals(1000, lp.height);
        assertEquals(218, lp.leftMargin);
    }

    /** With encodeType 0 the old capture view's camera frames reach the ingest raw. */
    @Test
    public void oldCaptureViewFramesReachIngest() throws Exception {
        VHVideoCaptureOldView view = new VHVideoCaptureOldView(activity);
        VHLivePushConfig config = new VHLivePushConfig(0);
        config.encodeType = 0;
        LivePusher pusher = new LivePusher(view, null, config);
        view.switchCamera();
        pusher.start("rtmp://localhost:18445/live/R-old?token=" + StubServer.sign("push", "R-old"));
        await(() -> pusher.getState() == Constants.State.START && Boolean.TRUE.equals(ReflectionHelpers.getField(pusher, "mIsConnected")));
        Camera camera = ReflectionHelpers.getField(view, "mCamera");
        // Calls the preview callback that the old view set on the camera, as a real camera would
        // with each frame.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // One 640x480 YV12 frame is 640*480*3/2 = 460800 bytes, and the ingest must count exactly
        // that many, so nothing is added or dropped on the way.
        await(() -> Ingest.bytes("R-old") == 640 * 480 * 3 / 2);
        pusher.release();
    }

    /** The screen-record service pushes to the URL built from publish_domainname, broadcasts, sends live_over. */
    @Test
    public void screenRecordServicePushesAndStops() throws Exception {
        VHScreenRecordService service = Robolectric.buildService(VHScreenRecordService.class).create().get();
        // The projection's binder is a proxy answering true for every boolean method, 0 for every
        // int method and null otherwise, which is enough for MediaProjection to be built and used
        // here.
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (o, m, a) -> m.getReturnType() == boolean.class ? Boolean.TRUE
                        : m.getReturnType() == int.class ? (Object) 0 : null);
        MediaProjection projection = new MediaProjection(activity, impl);
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);
        service.start("R-screen", StubServer.sign("sdk", "R-screen"), new VHLivePushConfig(0), projection);
        // State 0 is expected after start and 1 after stop; broadcasts() reads every matching
        // intent sent so far, so these checks only test for presence.
        await(() -> Ingest.bytes("R-screen") > 0 && broadcasts().contains(0));
        service.stop();
        await(() -> broadcasts().contains(1) && seen.stream().anyMatch(o -> o.toString().contains("live_over")));
        // Starting again with the same projection must push more to the same room, seen as the
        // count rising past its value at the stop.
        long stopped = Ingest.bytes("R-screen");
        service.start("R-screen", StubServer.sign("sdk", "R-screen"), new VHLivePushConfig(0), projection);
        await(() -> Ingest.bytes("R-screen") > stopped);
        service.stop();
    }

    /**
     * Gives the state extra of each broadcast sent with the service's action, in sending order,
     * with -1 for a broadcast sent without it.
     */
    private List<Integer> broadcasts() {
        List<Integer> states = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (VHScreenRecordService.BROADCAST_ACTION.equals(i.getAction())) states.add(i.getIntExtra("state", -1));
        }
        return states;
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, idling the main looper each round so work posted
     * to it can run; if the condition still fails, the assertion's message is the seen list.
     */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(seen.toString(), done.getAsBoolean());
    }
}
