/*
 * Robolectric tests of app-wide rules, run without screens except the chat dialog. They cover
 * request signing, error mapping, result unwrapping, tap throttling and activity tracking. The
 * stub server is started once for the whole class because app start contacts it.
 */
package com.pelvador.cantonfair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelvador.cantonfair.data.ResponseJe;
import com.pelvador.cantonfair.http.HttpManager;
import com.pelvador.cantonfair.http.ResponseTransformer;
import com.pelvador.cantonfair.http.exception.ApiException;
import com.pelvador.cantonfair.http.exception.CustomException;
import com.pelvador.cantonfair.utils.MyActivityManager;
import com.pelvador.cantonfair.utils.OnNoDoubleClickListener;
import com.pelvador.cantonfair.widget.ChatDialog;
import com.pelvador.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import io.reactivex.Observable;
import okhttp3.FormBody;

/** The app's request sign, error mapping, click throttle and activity tracking. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    @BeforeClass
    public static void server() {
        StubServer.start(); // the app's start inits the SDK against it
    }

    /** sign = MD5(key + sorted name/value pairs + key), signed_at (seconds) among the signed pairs. */
    @Test
    public void requestBodySignsSortedPairsWithSecondsTimestamp() throws Exception {
        // Mixed-case names and a value with a space check both the sort order and that values are
        // signed as sent.
        HashMap<String, String> in = new HashMap<>();
        in.put("zeta", "1");
        in.put("phone", "13800138001");
        in.put("Abc", "x y");
        // before and after, in seconds, bracket the call so signed_at must fall between them.
        long before = System.currentTimeMillis() / 1000;
        FormBody body = (FormBody) HttpManager.getRequestBody(in);
        long after = System.currentTimeMillis() / 1000;
        // TreeMap orders by String.compareTo, so uppercase sorts first: Abc, phone, sign,
        // signed_at, zeta.
        Map<String, String> sent = new TreeMap<>();
        for (int i = 0; i < body.size(); i++) sent.put(body.name(i), body.value(i));
        long at = Long.parseLong(sent.get("signed_at"));
        assertTrue(at >= before && at <= after);
        // Three inputs plus signed_at and sign.
        assertEquals(5, sent.size());
        StringBuilder s = new StringBuilder("YOUR_SIGN_KEY");
        for (Map.Entry<String, String> e : sent.entrySet()) {
            // sign is left out, and each name is followed directly by its value with no separator,
            // e.g. "Abcx y".
            if (!e.getKey().equals("sign")) s.append(e.getKey()).append(e.getValue());
        }
        byte[] d = MessageDigest.getInstance("MD5").digest(s.append("YOUR_SIGN_KEY").toString().getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, d) with %032x gives lowercase hex padded to 32 characters, so leading zero
        // bytes are kept.
        assertEquals(String.format("%032x", new BigInteger(1, d)), sent.get("sign"));
    }

    /** Parse and network failures get their codes and texts; others keep their own message. */
    @Test
    public void handleExceptionMapsFailures() {
        // Exceptions from both JSON libraries count as parse errors; an unknown host and a timeout
        // share a text that differs from a refused connection's.
        Object[][] cases = {
                {new com.alibaba.fastjson.JSONException("bad"), CustomException.PARSE_ERROR, "解析异常"},
                {new org.json.JSONException("bad"), CustomException.PARSE_ERROR, "解析异常"},
                {new ConnectException("refused"), CustomException.NETWORK_ERROR, "网络错误"},
                {new UnknownHostException("nohost"), CustomException.NETWORK_ERROR, "网络连接异常"},
                {new SocketTimeoutException("timeout"), CustomException.NETWORK_ERROR, "网络连接异常"},
                {new IllegalStateException("boom"), CustomException.UNKNOWN, "boom"},
        };
        for (Object[] c : cases) {
            ApiException e = CustomException.handleException((Throwable) c[0]);
            assertEquals(c[1], e.getCode());
            assertEquals(c[2], e.getDisplayMessage());
        }
        // A NullPointerException has no message, yet the display text must still be non-empty.
        ApiException none = CustomException.handleException(new NullPointerException());
        assertEquals(CustomException.UNKNOWN, none.getCode());
        assertFalse(TextUtils.isEmpty(none.getDisplayMessage()));
    }

    /** A 200 answer without data is a success, handed on as an empty string. */
    @Test
    public void datalessSuccessIsNoError() {
        ResponseJe<String> ok = new ResponseJe<>();
        ok.setCode(200);
        // blockingFirst throws if the stream errors or emits nothing, so getting "" shows that
        // missing data is passed on as an empty string.
        assertEquals("", Observable.just(ok).compose(ResponseTransformer.<String>handleResult()).blockingFirst());
    }

    /** The chat bar's tap raises the keyboard; with no message to take the peer from, send sends nothing. */
    @Test
    public void chatDialogOpensKeyboardAndSendsNothingWithoutPeer() {
        // setup drives the activity to resumed so the dialog has a window to attach to.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ChatDialog chat = new ChatDialog(a);
        chat.setActivity(a);
        List<String> sent = new ArrayList<>();
        chat.setSendMsgListener(sent::add);
        // With no message data there is no peer to send to.
        chat.setMsgData(null);
        chat.show();
        chat.findViewById(R.id.et_chat1).performClick();
        // Robolectric's InputMethodManager shadow records whether the soft keyboard was shown.
        assertTrue(shadowOf(a.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        ((EditText) chat.findViewById(R.id.et_chat2)).setText("100元");
        // The typed text and the send tap must still produce no call to the send listener.
        chat.findViewById(R.id.send_tv).performClick();
        assertTrue(sent.isEmpty());
    }

    /** A second click within 1000 ms is dropped; one after it passes. */
    @Test
    public void noDoubleClickDropsSecondClickWithinASecond() throws Exception {
        // A one-element array lets the anonymous listener change the count.
        int[] clicks = {0};
        OnNoDoubleClickListener l = new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                clicks[0]++;
            }
        };
        // The first tap passes and the immediate second tap is dropped.
        l.onClick(null);
        l.onClick(null);
        assertEquals(1, clicks[0]);
        // Waits just past the 1000 ms window so the next tap counts.
        Thread.sleep(1001);
        l.onClick(null);
        assertEquals(2, clicks[0]);
    }

    /** The app keeps the resumed activity as current and the one before as previous. */
    @Test
    public void activityManagerKeepsCurrentAndPrevious() {
        // setup resumes each activity in turn, so the later one is current and the earlier one
        // previous.
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(second, MyActivityManager.getInstance().getCurrentActivity());
        assertSame(first, MyActivityManager.getInstance().getPreActivity());
    }
}
