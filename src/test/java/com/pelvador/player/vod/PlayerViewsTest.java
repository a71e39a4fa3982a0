/*
 * Robolectric tests that run the player's video views in a bare Activity and drive the dispatch
 * switch and the live observer through dynamic proxies. Each proxy records every callback as its
 * method name plus its argument list. Views are fed YV12-sized byte buffers. Results are read back
 * from child views, layout params, a screenshot callback and a local MockWebServer. The shared
 * calls list starts empty in each test because JUnit builds a new instance for each test method.
 */
package com.pelvador.player.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelvador.dispatchswitch.DispatchSwitch;
import com.pelvador.jni.PelvadorLiveObs;
import com.pelvador.player.stream.play.impl.VHVRVideoPlayerView;
import com.pelvador.player.stream.play.impl.VHVideoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerViewsTest {
    /**
     * Built and taken through setup, so views can be attached with setContentView and the main
     * looper can run the work they post.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /** Frames play, a screenshot request yields one bitmap of the next frame, the watermark shows and hides. */
    @Test
    public void videoPlayerViewPlaysScreenshotsAndMarks() {
        VHVideoPlayerView view = new VHVideoPlayerView(activity);
        assertTrue(view.init(16, 16));
        List<Bitmap> shots = new CopyOnWriteArrayList<>();
        view.takeVideoScreenshot(shots::add);
        // A YV12 frame is a full-size Y plane plus two quarter-size chroma planes: 16*16*3/2 = 384
        // bytes.
        byte[] yv12 = new byte[16 * 16 * 3 / 2];
        view.play(yv12, 16, 16); // detached: the shot waits for the attach
        activity.setContentView(view);
        view.play(yv12, 16, 16);
        // Runs the work posted to the main thread, where the screenshot is delivered; exactly one
        // bitmap is expected although two frames were played.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shots.size());
        assertTrue(shots.get(0) != null);

        ColorDrawable mark = new ColorDrawable(Color.RED);
        view.setWaterMark(mark);
        assertSame(mark, view.getWaterMark());
        // The watermark is looked up as the player view's second child.
        View markView = view.getChildAt(1);
        assertEquals(View.VISIBLE, markView.getVisibility());
        view.setWaterMark(null);
        assertEquals(View.GONE, markView.getVisibility());

        VHVRVideoPlayerView vr = new VHVRVideoPlayerView(activity);
        assertFalse(vr.isReady());
        assertTrue(vr.init(16, 16));
        vr.play(yv12, 16, 16);
        vr.release();
    }

    /** VodPlayerView's watermark, and the video fitted (mode 1) or filling (mode 2) a 1000x1000 view. */
    @Test
    public void vodPlayerViewWatermarkAndDrawModes() {
        VodPlayerView view = new VodPlayerView(activity);
        // Fixing the view at 1000x1000 and idling lets layout finish, so the sizes below are
        // computed against a known box.
        activity.setContentView(view, new ViewGroup.LayoutParams(1000, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        ColorDrawable mark = new ColorDrawable(Color.RED);
        view.setWaterMark(mark);
        assertSame(mark, view.getWaterMark());
        // Mode 1 fits the 16:9 video inside the square: width 1000, height 1000*1080/1920 = 562.5,
        // which the assertion expects as 563.
        view.setDrawMode(1);
        view.setVideoWH(1920, 1080);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getTextureView().getLayoutParams();
        assertEquals(1000, lp.width);
        assertEquals(563, lp.height);
        // Mode 2 fills the square: height 1000, width 1000*1920/1080 ≈ 1777.8, expected as 1778,
        // so the texture is wider than the view.
        view.setDrawMode(2);
        view.setVideoWH(1920, 1080);
        lp = (FrameLayout.LayoutParams) view.getTextureView().getLayoutParams();
        assertEquals(1778, lp.width);
        assertEquals(1000, lp.height);
    }

    /** The dispatch switch hands play URLs, events and stops to its delegate. */
    @Test
    public void dispatchSwitchHandsToDelegate() {
        DispatchSwitch ds = DispatchSwitch.getInstance();
        // Any method of the delegate interface is recorded as its name plus its arguments, or as
        // the bare name when called without arguments.
        ds.SetDelegate(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DispatchSwitch.DispatchSwitchDelegate.class},
                (p, m, a) -> {
                    calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    return null;
                }));
        ds.Init(DispatchSwitch.PelvaDorDispatchSwitchModel.kPelvaDorAutoSwitchOriginalResolutionModel.getValue());
        assertEquals(0, ds.SetDispatchData("{\"same\":[\"rtmp://localhost/live/R1\"]}"));
        assertEquals(0, ds.Start("rtmp://localhost/live/R1", "rtmp"));
        ds.SetPlayEvent(PelvadorLiveObs.StartBuffering, "buffering");
        ds.Stop();
        // Only these three entries may appear, so SetDelegate, Init and SetDispatchData must not
        // reach the delegate; StartBuffering is expected to arrive as code 4.
        assertEquals(Arrays.asList("OnStartWithUrl[rtmp://localhost/live/R1, rtmp]", "OnPlayEvent[4, buffering]", "OnStopPlay"), calls);
    }

    /** Event 202 requests its URL instead of reaching the callback; other events reach it. */
    @Test
    public void liveObsEvent202FetchesItsUrl() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // This proxy records every LiveCallback call, so the final list shows the URL event never
        // reached the callback.
        PelvadorLiveObs obs = new PelvadorLiveObs((PelvadorLiveObs.LiveCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PelvadorLiveObs.LiveCallback.class}, (p, m, a) -> {
                    calls.add(m.getName() + Arrays.toString(a));
                    return null;
                }));
        // The event's message is itself the URL to request; takeRequest waits up to 10 s because
        // the request need not have arrived when onEvent returns.
        obs.onEvent(PelvadorLiveObs.HTTPS_REQUEST_MSG, server.url("/report?room=R1").toString());
        // StopBuffering reaches the callback as notifyEvent with code 5 and its message unchanged.
        obs.onEvent(PelvadorLiveObs.StopBuffering, "done");
        assertEquals("/report?room=R1", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertEquals(Arrays.asList("notifyEvent[5, done]"), calls);

    }
}
