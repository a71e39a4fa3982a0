package com.pelvador.cantonfair.base;

import com.pelvador.cantonfair.http.HttpManager;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

public class AppConstants {

    /**
     * The signed form of the params plus the signed-in user's token; a null map sends no params.
     */
    public static FormBody getRequestBody(Map<String, String> params) {
        // Copied so adding the token never changes the caller's map. A caller's own "token" entry
        // is overwritten while someone is signed in.
        HashMap<String, String> body = params == null ? new HashMap<>() : new HashMap<>(params);
        String token = UserManger.getUserResponseToken();
        if (token != null) {
            body.put("token", token);
        }
        return (FormBody) HttpManager.getRequestBody(body);
    }
}
