package com.pelvador.stubserver;

import static org.junit.Assert.assertEquals;

import com.pelvador.cantonfair.data.MainListResponse;
import com.pelvador.cantonfair.data.ResponseJe;
import com.pelvador.cantonfair.http.ApiFactory;
import com.pelvador.cantonfair.http.HttpManager;
import com.pelvador.cantonfair.http.IApiModel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import okhttp3.FormBody;

import org.junit.Test;

/** The back end refuses a wrong code, an ended token and a bad sign, each with its message. */
public class AppBackendTest {
    private static final String PHONE = "13900139002";

    private static FormBody body(String... kv) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return (FormBody) HttpManager.getRequestBody(map);
    }

    @Test
    public void refusesWrongCodeEndedTokenAndBadSign() {
        StubServer.start();
        HttpManager.setBaseUrl("localhost:18443");
        IApiModel api = ApiFactory.getApiSingleton();
        PrintStream out = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sms, true));
        try {
            assertEquals(200, api.getVerificationCode(body("phone", PHONE)).blockingFirst().getCode());
        } finally {
            System.setOut(out);
        }
        String code = sms.toString().replaceAll("(?s).*SMS to " + PHONE + ": code (\\d{6}).*", "$1");
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals("验证码错误", api.login(body("phone", PHONE, "code", wrong)).blockingFirst().getMsg());

        String token = api.login(body("phone", PHONE, "code", code)).blockingFirst().getData().getToken();
        assertEquals(200, api.getBroadcastList(body("page", "1", "token", token)).blockingFirst().getCode());
        assertEquals(200, api.loginout(body("token", token)).blockingFirst().getCode());
        ResponseJe<MainListResponse> ended = api.getBroadcastList(body("page", "1", "token", token)).blockingFirst();
        assertEquals(401, ended.getCode());
        assertEquals("登录已失效，请重新登录", ended.getMsg());

        FormBody signed = body("phone", PHONE);
        FormBody.Builder bad = new FormBody.Builder();
        for (int i = 0; i < signed.size(); i++) {
            bad.add(signed.name(i), signed.name(i).equals("sign") ? signed.value(i) : signed.value(i) + "1");
        }
        assertEquals("签名错误", api.getVerificationCode(bad.build()).blockingFirst().getMsg());
    }
}
