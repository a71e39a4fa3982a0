/*
 * Holds the four string fields of the signed-in user. UserManger stores it as JSON and reads an
 * empty instance when nobody is signed in, so each getter may then give null.
 */
package com.pelvador.cantonfair.data;

/**
 * The signed-in user as api/auth/login returns it.
 */
public class UserResponse {
    private String id;
    private String name;
    private String avatar;
    private String token;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
