// Stub server part: stands in for the app's back end (api/... and fe-mobile/...). Codes, tokens,
// signs, paging and live statuses are worked out from stubs/data/data.json; a sign-in code is
// printed to standard output (the SMS stand-in).
package com.pelvador.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class AppBackend {
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final String[] STATUS = {"未开始", "直播中", "已结束"};
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, String> codes = new HashMap<>();       // phone -> code
    private static final Map<String, JSONObject> tokens = new HashMap<>();  // token -> seller
    private static final Map<String, String> current = new HashMap<>();     // seller id -> token
    private static JSONObject data;

    public static synchronized MockResponse dispatch(RecordedRequest r) {
        String path = r.getPath().replaceAll("\\?.*", "");
        if (path.startsWith("/fe-mobile/")) return html(path.substring(11));
        if (data == null) data = load();
        Map<String, String> p = form(r.getBody().readUtf8());
        if (!signed(p)) return answer(400, "签名错误", null);
        if (path.equals("/api/code/send")) return sendCode(p.get("phone"));
        if (path.equals("/api/auth/login")) return login(p.get("phone"), p.get("code"));
        JSONObject user = tokens.get(p.get("token"));
        if (user == null) return answer(401, "登录已失效，请重新登录", null);
        String userId = user.getString("id");
        if (path.equals("/api/auth/logout")) {
            tokens.remove(p.get("token"));
            current.remove(userId);
            return answer(200, "退出成功", "ok");
        }
        if (path.equals("/api/inav/list")) return page(user, null, p.get("page"));
        JSONObject b = null;
        for (Object o : data.getJSONArray("broadcasts")) {
            JSONObject x = (JSONObject) o;
            if (x.getString("id").equals(p.get("il_id")) && x.getString("seller").equals(userId)) b = x;
        }
        if (b == null) return answer(404, "直播不存在", null);
        switch (path) {
            case "/api/livegood/list":
                return page(user, b, p.get("page"));
            case "/api/inav/get-master-info":
                return answer(200, "ok", new JSONObject(true).fluentPut("broadcastStatus", b.getIntValue("status"))
                        .fluentPut("roomId", b.getString("room")).fluentPut("groupId", b.getString("group"))
                        .fluentPut("accessToken", StubServer.sign("sdk", b.getString("room")))
                        .fluentPut("userSig", StubServer.sign("im", userId))
                        .fluentPut("sellerName", user.getString("name")).fluentPut("sellerBrandPic", user.getString("avatar"))
                        .fluentPut("welcome", b.getString("welcome")));
            case "/api/inav/getOnlineCountInfo":
                return answer(200, "ok", new JSONObject().fluentPut("likeNumber", b.getIntValue("likes")).toJSONString());
            case "/api/inav/start-live":
                b.put("status", 1);
                return answer(200, "开播成功", "ok");
            case "/api/inav/end-live":
                b.put("status", 2);
                return answer(200, "直播已结束", "ok");
            case "/api/message/send-message":
                JSONObject good = good(p.get("goods_id"));
                if (good == null || !b.getJSONArray("goods").contains(good.getInteger("id"))) return answer(404, "商品不存在", null);
                JSONObject msg = new JSONObject(true).fluentPut("type", p.get("type")).fluentPut("goods_id", good.getInteger("id"))
                        .fluentPut("name", good.getString("name")).fluentPut("price", good.getString("price"))
                        .fluentPut("screen_second", p.get("screen_second"));
                if (b.getJSONArray("pushed") == null) b.put("pushed", new JSONArray());
                b.getJSONArray("pushed").add(msg);
                ImRelay.sendToGroup(b.getString("group"), userId, msg.toJSONString());
                return answer(200, "推送成功", "ok");
        }
        return answer(404, "接口不存在", null);
    }

    private static MockResponse sendCode(String phone) {
        if (seller(phone) == null) return answer(404, "该手机号未开通直播账号", null);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("SMS to " + phone + ": code " + code);
        return answer(200, "发送成功", "ok");
    }

    private static MockResponse login(String phone, String code) {
        JSONObject seller = seller(phone);
        if (seller == null || code == null || !code.equals(codes.get(phone))) return answer(400, "验证码错误", null);
        codes.remove(phone);
        String id = seller.getString("id");
        String token = new BigInteger(128, random).toString(16);
        String old = current.put(id, token);
        tokens.put(token, seller);
        if (old != null) {
            tokens.remove(old);
            ImRelay.sendToUser(id, "admin", new JSONObject(true).fluentPut("type", "user_kickout")
                    .fluentPut("target_id", id).fluentPut("old_token", old).toJSONString());
        }
        return answer(200, "登录成功", new JSONObject(true).fluentPut("id", id).fluentPut("name", seller.getString("name"))
                .fluentPut("avatar", seller.getString("avatar")).fluentPut("token", token));
    }

    /** Page (from 1, 10 a page) of the seller's broadcasts, or of broadcast b's goods. */
    private static MockResponse page(JSONObject user, JSONObject b, String page) {
        JSONArray all = new JSONArray();
        if (b == null) {
            for (Object o : data.getJSONArray("broadcasts")) {
                JSONObject x = (JSONObject) o;
                if (!x.getString("seller").equals(user.getString("id"))) continue;
                all.add(new JSONObject(true).fluentPut("ilId", x.getString("id")).fluentPut("title", x.getString("title"))
                        .fluentPut("cover", x.getString("cover")).fluentPut("showTime", x.getString("time"))
                        .fluentPut("broadcastStatus", x.getIntValue("status"))
                        .fluentPut("broadcastStatusStr", STATUS[x.getIntValue("status")]).fluentPut("label", x.get("labels")));
            }
        } else {
            for (Object id : b.getJSONArray("goods")) {
                JSONObject g = good(String.valueOf(id));
                all.add(new JSONObject(true).fluentPut("bcgId", g.getInteger("id")).fluentPut("name", g.getString("name"))
                        .fluentPut("price", g.getString("price")).fluentPut("time", g.getString("second")));
            }
        }
        int from = (Integer.parseInt(page == null ? "1" : page) - 1) * 10;
        JSONArray slice = new JSONArray();
        for (int i = Math.max(from, 0); i < all.size() && i < from + 10; i++) slice.add(all.get(i));
        return answer(200, "ok", new JSONObject().fluentPut("data", slice));
    }

    private static JSONObject seller(String phone) {
        for (Object o : data.getJSONArray("sellers")) {
            if (((JSONObject) o).getString("phone").equals(phone)) return (JSONObject) o;
        }
        return null;
    }

    private static JSONObject good(String id) {
        for (Object o : data.getJSONArray("goods")) {
            if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
        }
        return null;
    }

    /** The sign as HttpManager.getParam makes it: MD5 of key + sorted key/value pairs + key. */
    private static boolean signed(Map<String, String> p) {
        StringBuilder s = new StringBuilder(SIGN_KEY);
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("sign")) s.append(e.getKey()).append(e.getValue());
        }
        return StubServer.md5(s.append(SIGN_KEY).toString()).equalsIgnoreCase(p.get("sign"));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        try {
            for (String kv : body.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    static JSONObject load() {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/data/data.json")), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data/data.json", e);
        }
    }

    static MockResponse answer(int code, String msg, Object data) {
        String body = new JSONObject(true).fluentPut("code", code).fluentPut("msg", msg).fluentPut("data", data).toJSONString();
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    private static MockResponse html(String name) {
        String title = name.equals("privacy") ? "隐私政策" : name.equals("agreement") ? "用户协议" : null;
        if (title == null) return new MockResponse().setResponseCode(404);
        String text = name.equals("privacy")
                ? "本应用仅收集登录所需的手机号，以及开播时的音视频与聊天内容，用于直播服务本身，不向第三方提供。"
                : "使用本应用直播，即表示您同意遵守广交会直播规范，对所发布的内容及商品信息负责。";
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                        + title + "</h1><p>" + text + "</p></body></html>");
    }
}
