package com.pelvador.cantonfair.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.pelvador.cantonfair.data.UserResponse;
import com.pelvador.cantonfair.module.login.LoginActivity;

/**
 * The signed-in user, kept in SharedPreferences as JSON; getters give null when nobody is signed in.
 */
public class UserManger {
    private static final String PREFS = "user";
    /**
     * Set by every prefs call. liveOut needs loadFromLocal or saveToLocal to have run first.
     */
    private static Context appContext;
    private static UserResponse user;

    public static void saveToLocal(UserResponse userResponse, Context context) {
        // The in-memory user changes at once, while apply writes to disk in the background.
        user = userResponse;
        prefs(context).edit().putString(PREFS, JSON.toJSONString(userResponse)).apply();
    }

    /**
     * Loads the user stored by an earlier sign-in (called once at start).
     */
    public static void loadFromLocal(Context context) {
        String json = prefs(context).getString(PREFS, null);
        // Null when nothing was stored, so the getters then give null.
        user = json == null ? null : JSON.parseObject(json, UserResponse.class);
    }

    /**
     * Signs out locally and returns to sign-in in a fresh task.
     */
    public static void liveOut() {
        user = null;
        // Empties the whole "user" file.
        prefs(appContext).edit().clear().apply();
        Intent intent = new Intent(appContext, LoginActivity.class);
        // NEW_TASK is required when starting from the application context. CLEAR_TASK drops the
        // back stack, so back cannot return to a signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(intent);
    }

    private static SharedPreferences prefs(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static UserResponse user() {
        return user == null ? new UserResponse() : user;
    }

    public static String getUserResponseName() {
        return user().getName();
    }

    public static String getUserResponsePic() {
        return user().getAvatar();
    }

    public static String getUserResponseId() {
        return user().getId();
    }

    public static String getUserResponseToken() {
        return user().getToken();
    }
}
