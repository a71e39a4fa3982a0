/*
 * Drives real activities against the stub server, which is started before each test, and checks
 * what each screen shows and starts. Covered are phone-code sign-in with validation and countdown,
 * the policy pages in WebActivity, the paged broadcast list, and profile with sign-out. Most tests
 * sign in through signIn first. checkRows and openWeb hold the shared checks for list rows and web
 * pages.
 */
package com.pelvador.cantonfair;

import static com.pelvador.cantonfair.AppTestSupport.click;
import static com.pelvador.cantonfair.AppTestSupport.idleFor;
import static com.pelvador.cantonfair.AppTestSupport.signIn;
import static com.pelvador.cantonfair.AppTestSupport.sms;
import static com.pelvador.cantonfair.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pelvador.cantonfair.base.AppConstants;
import com.pelvador.cantonfair.base.UserManger;
import com.pelvador.cantonfair.data.MainListResponse;
import com.pelvador.cantonfair.data.UserResponse;
import com.pelvador.cantonfair.http.ApiFactory;
import com.pelvador.cantonfair.http.exception.ApiException;
import com.pelvador.cantonfair.module.broadcast.BroadcastActivity;
import com.pelvador.cantonfair.module.login.LoginActivity;
import com.pelvador.cantonfair.module.login.WebActivity;
import com.pelvador.cantonfair.module.main.view.MainListActivity;
import com.pelvador.cantonfair.module.main.view.UserInfoActivity;
import com.pelvador.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Sign-in, policy pages, broadcast list and profile against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    /**
     * The stub server answers this number with user id 10001, as the assertions below expect.
     */
    private static final String PHONE = "13800138001";

    @Before
    public void setUp() {
        // Started before every test, unlike the once-per-class start in AppRulesTest.
        StubServer.start();
    }

    @Test
    public void signInWithPhoneAndCode() throws Exception {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        EditText phone = a.findViewById(R.id.et_phone);
        TextView getCode = a.findViewById(R.id.btn_getcode);
        // An empty number puts an error on the field instead of requesting a code.
        click(getCode);
        assertEquals(a.getString(R.string.error_invalid_phone_empty), phone.getError().toString());
        // An 11-digit number the app rejects gets a different error from the empty case.
        phone.setText("12812345678");
        click(getCode);
        assertEquals(a.getString(R.string.error_invalid_phone), phone.getError().toString());
        phone.setText(PHONE);
        // sms runs the tap and returns the code the stub server issued for it; waitFor holds until
        // the success toast appears.
        String code = sms(() -> {
            click(getCode);
            waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        });
        // The button stays disabled while the countdown runs.
        assertFalse(getCode.isEnabled());
        // After one second of idle time the label reads 50S to 59S, so the countdown has started
        // and advanced.
        idleFor(1000);
        assertTrue(getCode.getText().toString().matches("5\\dS"));

        EditText codeView = a.findViewById(R.id.et_code);
        codeView.setText(code);
        click(a.findViewById(R.id.btn_signin));
        // Without the agreement box checked, sign-in is refused with a toast and the agreement row
        // is animated.
        assertEquals("请完整阅读并同意以上协议", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf((View) a.findViewById(R.id.ll)).getAnimations().isEmpty());
        ((CheckBox) a.findViewById(R.id.checkbox)).setChecked(true);
        // Picks a code that differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        codeView.setText(code.equals("000000") ? "111111" : "000000");
        click(a.findViewById(R.id.btn_signin));
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code stores no user.
        assertNull(UserManger.getUserResponseId());
        codeView.setText(code);
        click(a.findViewById(R.id.btn_signin));
        // A correct code finishes the login screen, stores user 10001 and starts MainListActivity.
        waitFor(a::isFinishing);
        assertEquals("10001", UserManger.getUserResponseId());
        assertEquals(MainListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // After 60 seconds of idle time the countdown is over: the button is enabled again with
        // its first label.
        idleFor(60000);
        assertTrue(getCode.isEnabled());
        assertEquals(a.getString(R.string.action_get_code), getCode.getText().toString());
    }

    @Test
    public void policyPages() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The privacy link starts WebActivity; openWeb checks its title, URL and page.
        login.findViewById(R.id.privacy_protocol).performClick();
        openWeb(login, "隐私政策", "https://localhost:18443/fe-mobile/privacy");
        signIn(PHONE);
        UserInfoActivity info = Robolectric.setupActivity(UserInfoActivity.class);
        info.findViewById(R.id.user_protocol).performClick();
        openWeb(info, "用户协议", "https://localhost:18443/fe-mobile/agreement");
    }

    @Test
    public void broadcastList() throws Exception {
        UserResponse user = signIn(PHONE);
        MainListActivity a = Robolectric.setupActivity(MainListActivity.class);
        // The seven-character company name from the profile is shown cut to five characters plus
        // "...".
        assertEquals("华南陶瓷进...的直播列表", ((TextView) a.findViewById(R.id.tv_name)).getText().toString());
        RecyclerView rv = a.findViewById(R.id.recycle_view);
        @SuppressWarnings("unchecked")
        BaseQuickAdapter<MainListResponse.DataBean, ?> adapter = (BaseQuickAdapter<MainListResponse.DataBean, ?>) rv.getAdapter();
        // The first page holds 10 rows.
        waitFor(() -> adapter.getItemCount() == 10);
        // Lets layout bind the visible rows before they are checked.
        idleFor(100);
        checkRows(rv, adapter);
        // A failed page (a dropped token here) is asked for again when the last row binds again.
        String token = user.getToken();
        // A bad token stored locally makes the next page request fail.
        user.setToken("gone");
        UserManger.saveToLocal(user, a);
        // Binding the last row is what asks for the next page.
        rv.scrollToPosition(9);
        waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        user.setToken(token);
        UserManger.saveToLocal(user, a);
        // notifyItemChanged rebinds row 9 without scrolling, which makes the failed request go out
        // again.
        adapter.notifyItemChanged(9);
        // Later pages add 10 and then 3 rows, so the list ends at 23 items.
        for (int total : new int[]{20, 23}) {
            rv.scrollToPosition(adapter.getItemCount() - 1);
            waitFor(() -> adapter.getItemCount() == total);
        }
        rv.scrollToPosition(22);
        idleFor(100);
        checkRows(rv, adapter);
        // Row 22, the last, shows the finished status.
        assertEquals("已结束", adapter.getItem(22).getBroadcastStatusStr());

        // SwipeRefreshLayout keeps its listener private, so reflection calls onRefresh as a pull
        // would; the list then returns to its first 10 rows.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.refresh_layout))).onRefresh();
        waitFor(() -> adapter.getItemCount() == 10);
        idleFor(100);

        View star = rv.getChildAt(0).findViewById(R.id.tv_star);
        // Without camera and microphone permission, the tap asks for them instead of opening the
        // broadcast.
        star.performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        // After the grant, the same tap opens BroadcastActivity with that row's ilId as the "ilID"
        // extra.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        click(star);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BroadcastActivity.class.getName(), next.getComponent().getClassName());
        // The expected id comes from the adapter position of the first visible child rather than
        // position 0.
        assertEquals(adapter.getItem(rv.getChildAdapterPosition(rv.getChildAt(0))).getIlId(), next.getStringExtra("ilID"));
    }

    @Test
    public void profileAndSignOut() throws Exception {
        UserResponse user = signIn(PHONE);
        UserInfoActivity a = Robolectric.setupActivity(UserInfoActivity.class);
        assertEquals("华南陶瓷进出口", ((TextView) a.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("10001", ((TextView) a.findViewById(R.id.tv_id)).getText().toString());
        a.findViewById(R.id.tv_sign_out).performClick();
        // Sign-out clears the stored user asynchronously, hence the wait.
        waitFor(() -> UserManger.getUserResponseId() == null);
        Intent next = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK removes the earlier screens, so Back cannot return to the profile.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // the server has dropped the token too
        UserManger.saveToLocal(user, a);
        // The old user is stored again, so this request carries the old token and must be
        // rejected.
        try {
            ApiFactory.getApiSingleton().getBroadcastList(AppConstants.getRequestBody(null))
                    .compose(com.pelvador.cantonfair.http.ResponseTransformer.handleResult()).blockingFirst();
            // Reached only if the request succeeded.
            throw new AssertionError("old token accepted");
        } catch (RuntimeException e) {
            // blockingFirst wraps the stream error, so the ApiException is the cause, and 401
            // shows the token is no longer valid on the server.
            assertEquals(401, ((ApiException) e.getCause()).getCode());
        }
    }

    /** Each shown row: badge background by status, up to two labels. */
    private static void checkRows(RecyclerView rv, BaseQuickAdapter<MainListResponse.DataBean, ?> adapter) {
        assertTrue(rv.getChildCount() > 0);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            MainListResponse.DataBean bean = adapter.getItem(rv.getChildAdapterPosition(row));
            TextView state = row.findViewById(R.id.live_state_tv);
            assertEquals(bean.getBroadcastStatusStr(), state.getText().toString());
            // Status 1 uses shape_login, 2 uses shape_live_over, and anything else uses
            // shape_live_no_star.
            int bg = bean.getBroadcastStatus() == 1 ? R.drawable.shape_login
                    : bean.getBroadcastStatus() == 2 ? R.drawable.shape_live_over : R.drawable.shape_live_no_star;
            assertEquals(bg, shadowOf(state.getBackground()).getCreatedFromResId());
            List<MainListResponse.DataBean.LabelBean> labels = bean.getLabel();
            int[] tags = {R.id.tv_tag1, R.id.tv_tag2};
            for (int t = 0; t < 2; t++) {
                TextView tag = row.findViewById(tags[t]);
                // Tag t is visible exactly when label t exists, and at most two labels are shown.
                assertEquals(t < labels.size(), tag.getVisibility() == View.VISIBLE);
                if (t < labels.size()) assertEquals(labels.get(t).getName(), tag.getText().toString());
            }
        }
    }

    private static void openWeb(Activity from, String title, String url) throws Exception {
        // The activity the click started is rebuilt from its intent so its screen can be checked.
        Intent intent = shadowOf(from).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(title, ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // A separate client fetches the same URL to check that the server's page has an h1
        // starting with the title.
        String page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertTrue(page.contains("<h1>" + title));
    }
}
