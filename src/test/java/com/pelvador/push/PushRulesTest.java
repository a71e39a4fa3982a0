/*
 * Robolectric tests of the rules inside the push code: the fill rectangle, the frame queue, the
 * parameters the pusher derives from a config and the states ConnectServer reports. Private fields
 * are read through ReflectionHelpers. The socket test runs against a refused port and then a local
 * MockWebServer. Its waits use this file's own await, which asserts nothing.
 */
package com.pelvador.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;

import com.pelvador.message.ConnectServer;
import com.pelvador.message.ConnectServer.State;
import com.pelvador.push.util.CGRectUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Push geometry, the screen capture's frame queue, the pusher's parameters and the socket states. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushRulesTest {

    /** Fill (draw mode 2) scales to cover the screen and centres the overflow as negative offsets. */
    @Test
    public void fillCoversScreenCentred() {
        // Video 720x1280 on a 1000x1000 screen: the larger scale, 1000/720 ≈ 1.389 rather than
        // 1000/1280 ≈ 0.78, gives 1000x1777.78, and the overflow is split evenly, y = (1000 −
        // 1777.78)/2 = −388.89.
        CGRectUtil.CGRect r = CGRectUtil.adjustFullScreenFrame(new CGRectUtil.CGRect(0, 0, 720, 1280), new CGRectUtil.CGRect(0, 0, 1000, 1000));
        assertEquals(1000, r.width, 0.01);
        assertEquals(1777.78, r.height, 0.01);
        assertEquals(0, r.x, 0.01);
        assertEquals(-388.89, r.y, 0.01);
    }

    /** Frames are copied in; when full the oldest is dropped; they come out oldest first, then none. */
    @Test
    public void circleQueueKeepsNewestFramesOldestFirst() {
        CircleQueue q = new CircleQueue(3);
        byte[] frame = new byte[2];
        byte[] out = new byte[2];
        assertFalse(q.getCircleQueueItem(out));
        // The same buffer is refilled with 1 to 4 and added each time; in a queue of capacity 3
        // the fourth add drops the frame of 1s.
        for (byte i = 1; i <= 4; i++) {
            Arrays.fill(frame, i);
            q.add(frame);
        }
        // Overwriting the buffer with 9 after the adds shows the queue kept copies, since the
        // reads still give 2, 3 and 4.
        Arrays.fill(frame, (byte) 9);
        for (byte i = 2; i <= 4; i++) {
            assertTrue(q.getCircleQueueItem(out));
            assertArrayEquals(new byte[]{i, i}, out);
        }
        assertFalse(q.getCircleQueueItem(out));
    }

    /** Level 2 in portrait: the engine gets 1280x720 at 1200 kbps as bps; the hard encoder gets 720x1280. */
    @Test
    public void pusherParamsAndPortraitHardEncoder() throws Exception {
        VHLivePushConfig config = new VHLivePushConfig(2);
        config.screenOri = 1;
        LivePusher pusher = new LivePusher(null, null, config);
        // mConfigParam is the JSON string the pusher builds for the engine; in portrait the engine
        // still gets width 1280 and height 720.
        JSONObject p = new JSONObject((String) ReflectionHelpers.getField(pusher, "mConfigParam"));
        assertEquals(1280, p.getInt("width"));
        assertEquals(720, p.getInt("height"));
        // 1200 kbps goes out as 1200000 bits per second; encode_type is expected as 1 although
        // this config never set it.
        assertEquals(1200000, p.getInt("bitrate"));
        assertEquals(15, p.getInt("frame_rate"));
        assertEquals(4, p.getInt("gop"));
        assertEquals(1, p.getInt("screen_ori"));
        assertEquals(1, p.getInt("encode_type"));
        // The hardware encoder's MediaFormat swaps the sides for portrait, 720 wide by 1280 high,
        // with the same bit rate and an I-frame interval of 4, the same number as gop.
        MediaFormat f = ReflectionHelpers.getField(ReflectionHelpers.getField(pusher, "mSurfaceHardEncoder"), "mFormat");
        assertEquals(720, f.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1280, f.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(1200000, f.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(4, f.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        pusher.release();
    }

    /** A refused connect and a socket the server closes both end in DISCONNECT, so the service reconnects. */
    @Test
    public void connectServerDisconnectsOnFailureAndClose() throws Exception {
        List<State> states = new CopyOnWriteArrayList<>();
        // An empty anonymous subclass, so ConnectServer's own connect and state handling are what
        // is tested.
        ConnectServer server = new ConnectServer() {
        };
        server.setEventCallback(new ConnectServer.EventCallback() {
            @Override
            public void onStateChanged(State state) {
                states.add(state);
            }

            @Override
            public void onMsg(String msg) {
            }
        });
        // Nothing is expected to listen on port 1 of localhost, so the states are CONNECTING then
        // DISCONNECT and nothing more.
        server.connect("ws://localhost:1/ws");
        await(() -> states.size() == 2);
        assertEquals(Arrays.asList(State.STATE_CONNECTING, State.STATE_DISCONNECT), states);
        assertEquals(State.STATE_DISCONNECT, server.getState());

        MockWebServer ws = new MockWebServer();
        // The mock server accepts the upgrade and closes the socket at once with code 1000, so the
        // states pass through CONNECTED before DISCONNECT.
        ws.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                webSocket.close(1000, "bye");
            }
        }));
        ws.start();
        // Cleared so the second sequence is compared from its start.
        states.clear();
        server.connect("ws://localhost:" + ws.getPort() + "/ws");
        await(() -> states.size() == 3);
        assertEquals(Arrays.asList(State.STATE_CONNECTING, State.STATE_CONNECTED, State.STATE_DISCONNECT), states);
        assertEquals(State.STATE_DISCONNECT, server.getState());
        ws.shutdown();
    }

    /**
     * Waits up to about 10 s for the condition, then 200 ms more, so any extra state change still
     * lands in the list before it is compared.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        Thread.sleep(200);
    }
}
