package com.pelvador.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.VHAPI;
import com.pelvador.lss.push.VHLivePusher;
import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.stubserver.Ingest;
import com.pelvador.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LivePusherTest {
    private final List<Object> seen = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        StubServer.start();
        PelvadorSDK.getInstance().setStartService(false);
        PelvadorSDK.getInstance().init(RuntimeEnvironment.getApplication(), "pelvador-demo", "u1", "localhost:18443");
        ReflectionHelpers.setStaticField(VHAPI.class, "mOkHttpClient", VHAPI.getOkHttpClient().newBuilder().addInterceptor(chain -> {
            Buffer body = new Buffer();
            chain.request().body().writeTo(body);
            if (chain.request().url().encodedPath().endsWith("message/send")) seen.add(body.readUtf8());
            return chain.proceed(chain.request());
        }).build());
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Job 6/14: publish info, the ingest gets the room's stream, live_start; pause, resume, release. */
    @Test
    public void pushesRoomToIngestPausesAndResumes() throws Exception {
        VHVideoCaptureView view = new VHVideoCaptureView(activity);
        VHLivePushConfig config = new VHLivePushConfig(2);
        config.screenOri = 1;
        VHLivePusher pusher = new VHLivePusher(view, new VHAudioCapture(), config);
        pusher.setListener(new VHPlayerListener() {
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
        });
        view.switchCamera();
        pusher.start("R-push", StubServer.sign("sdk", "R-push"));
        await(() -> seen.contains(Constants.State.START) && Ingest.bytes("R-push") > 0);
        await(() -> seen.stream().anyMatch(o -> o.toString().contains("live_start")));

        pusher.pause();
        assertEquals(Constants.State.STOP, pusher.getState());
        await(() -> seen.stream().anyMatch(o -> o.toString().contains("live_over")));
        Thread.sleep(300);
        long paused = Ingest.bytes("R-push");
        Thread.sleep(300);
        assertEquals(paused, Ingest.bytes("R-push"));

        pusher.resume();
        await(() -> Ingest.bytes("R-push") > paused);
        pusher.release();
        assertEquals(Constants.State.END, pusher.getState());
        assertFalse(pusher.resumeAble());
        assertFalse(seen.toString(), seen.stream().anyMatch(o -> o.toString().startsWith("error")));
    }

    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(seen.toString(), done.getAsBoolean());
    }
}
