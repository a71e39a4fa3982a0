/*
 * Tests PelvadorSDK and its HTTP helpers against the stub server under SDK 35 with Conscrypt off.
 * The shared instance, set up when the app starts, is joined by a Sub on channel "ch-a". Messages
 * sent through VHAPI.sendMsg with a per-channel signature must reach only that channel. Swapping
 * the user info must replace the channel's member, and leave must empty it. Answer turns OkHttp
 * callbacks into a queue read by take(). The await helper polls conditions while idling the main
 * looper. Separate tests cover an instance built without starting its service, and publish info
 * that needs a token signed for its room.
 */
package com.pelvador.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.lss.VHLssApi;
import com.pelvador.message.ConnectServer;
import com.pelvador.stubserver.SdkApi;
import com.pelvador.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(sdk = 35)
public class PelvadorSDKTest {
    /**
     * The same singleton the application initialised, so its user id and connection come from app
     * start.
     */
    private final PelvadorSDK sdk = PelvadorSDK.getInstance();

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void joinReceiveSwitchUserLeave() throws Exception {
        await(sdk::isEnable); // PelvadorSDK.init ran in the app's start (CantonFairApplication)
        String user = sdk.getmUserId();

        Sub a = new Sub();
        assertTrue(sdk.join(a));
        // Waits for both the message server's connected state and the stub's member list for ch-a
        // to include the user.
        await(() -> a.state == ConnectServer.State.STATE_CONNECTED && SdkApi.members("ch-a").contains(user));
        // Both sends are accepted (code 200), but the Sub listens only on ch-a.
        assertEquals(200, send("to b", "ch-b").getInt("code"));
        assertEquals(200, send("to a", "ch-a").getInt("code"));
        await(() -> a.msgs.size() > 0);
        // Exactly one message, the ch-a one whose "data" is "to a"; the ch-b message must not be
        // delivered.
        assertEquals(1, a.msgs.size());
        assertEquals("to a", new JSONObject(a.msgs.get(0)).getString("data"));

        // Info without third_party_user_id is refused, and the user id stays the same.
        assertFalse(sdk.setUserInfo("{\"name\":\"B\"}"));
        assertEquals(user, sdk.getmUserId());
        assertTrue(sdk.setUserInfo("{\"third_party_user_id\":\"u2\",\"name\":\"B\"}"));
        // After a valid update, the channel's only member must be u2.
        await(() -> SdkApi.members("ch-a").equals(Collections.singletonList("u2")));
        assertTrue(sdk.leave(a));
        await(() -> SdkApi.members("ch-a").isEmpty());
    }

    /** Before its service is bound the SDK refuses a user info update, and destory has nothing to unbind. */
    @Test
    public void unboundSdkRefusesUpdateAndDestroysQuietly() {
        // callConstructor builds a fresh instance instead of the singleton, and
        // setStartService(false) keeps init from starting the service.
        PelvadorSDK unbound = ReflectionHelpers.callConstructor(PelvadorSDK.class);
        unbound.setStartService(false);
        unbound.init(RuntimeEnvironment.getApplication(), "pelvador-demo", "u1");
        assertFalse(unbound.updateUserInfo("{\"third_party_user_id\":\"u1\",\"name\":\"B\"}"));
        unbound.destory();
    }

    @Test
    public void publishInfoNeedsTheRoomsToken() throws Exception {
        // A token signed for R9 gets code 200 and an RTMP push URL for R9 carrying a token; a
        // token signed for R8 gets 401.
        JSONObject ok = publishInfo("R9", StubServer.sign("sdk", "R9"));
        assertEquals(200, ok.getInt("code"));
        assertTrue(ok.getJSONObject("data").getJSONArray("push_urls").getString(0).startsWith("rtmp://localhost:18445/live/R9?token="));
        assertEquals(401, publishInfo("R9", StubServer.sign("sdk", "R8")).getInt("code"));
    }

    private JSONObject send(String body, String channel) throws Exception {
        Answer answer = new Answer();
        // The token is signed for the target channel, and the reply comes back through the Answer
        // queue.
        VHAPI.sendMsg(body, StubServer.sign("sdk", channel), "service_custom", channel, null, answer);
        return answer.take();
    }

    private JSONObject publishInfo(String room, String token) throws Exception {
        Answer answer = new Answer();
        VHLssApi.getPublishInfo(room, token, answer);
        return answer.take();
    }

    /**
     * Checks up to 400 times, 50 ms apart (about 20 s), idling the main looper each round so
     * callbacks posted there run.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail();
    }

    private static class Sub implements IVHService {
        final List<String> msgs = new CopyOnWriteArrayList<>();
        volatile ConnectServer.State state;

        @Override
        public void onConnectStateChanged(ConnectServer.State s, int serverType) {
            // Only the message server's state is kept; changes reported for other server types are
            // ignored.
            if (serverType == PelvadorConnectService.SERVER_MSG) state = s;
        }

        @Override
        public void onMessage(String msg) {
            msgs.add(msg);
        }

        @Override
        public String getChannelId() {
            return "ch-a";
        }
    }

    private static class Answer implements Callback {
        final BlockingQueue<String> body = new LinkedBlockingQueue<>();

        @Override
        public void onFailure(Call call, IOException e) {
            // A failed call yields "{}", so a later getInt("code") throws instead of the test
            // hanging.
            body.add("{}");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            body.add(response.body().string());
        }

        JSONObject take() throws Exception {
            // Waits up to 10 seconds for the callback to queue a body.
            return new JSONObject(body.poll(10, TimeUnit.SECONDS));
        }
    }
}
