/*
 * A plain holder of one IM message, which fastjson fills and writes through its getters and
 * setters. Every field is a String, including time and likeNumber, so readers parse numbers
 * themselves.
 */
package com.pelvador.cantonfair.data;

import com.alibaba.fastjson.JSON;

/**
 * A chat or signal message of the IM group; it travels as its JSON (toString).
 */
public class ChatMsgData {
    private String type;
    private String text_content;
    private String role_name;
    private String target_id;
    private String userId;
    private String room_join_id;
    private String nick_name;
    private String avatar;
    private String time;
    /**
     * Kept as text, so a count has to be parsed before it can be compared or increased.
     */
    private String likeNumber;
    private String old_token;
    private String userNickName;
    private String userAvatar;

    /**
     * The getter names fix the JSON keys. Renaming a getter such as getText_content or
     * getRole_name changes the key it is written under, and the other side no longer finds it.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText_content() {
        return text_content;
    }

    public void setText_content(String text_content) {
        this.text_content = text_content;
    }

    public String getRole_name() {
        return role_name;
    }

    public void setRole_name(String role_name) {
        this.role_name = role_name;
    }

    public String getTarget_id() {
        return target_id;
    }

    public void setTarget_id(String target_id) {
        this.target_id = target_id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoom_join_id() {
        return room_join_id;
    }

    public void setRoom_join_id(String room_join_id) {
        this.room_join_id = room_join_id;
    }

    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLikeNumber() {
        return likeNumber;
    }

    public void setLikeNumber(String likeNumber) {
        this.likeNumber = likeNumber;
    }

    public String getOld_token() {
        return old_token;
    }

    public void setOld_token(String old_token) {
        this.old_token = old_token;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    @Override
    public String toString() {
        // Written through the getters, so getText_content gives the key "text_content" and
        // getUserId gives "userId". With fastjson's defaults, null fields are left out of the
        // text, so a message with only type and text_content set yields just those two keys.
        return JSON.toJSONString(this);
    }
}
