/*
 * A plain holder of the room reply, filled through its setters by JSON binding. broadcastStatus is
 * the only number; every other field is a string.
 */
package com.pelvador.cantonfair.data;

/**
 * The broadcast's room as api/inav/get-master-info returns it.
 */
public class LiveInfoResponse {
    /**
     * Defaults to 0 when the reply leaves it out, because it is a primitive int.
     */
    private int broadcastStatus;
    /**
     * Room and group ids are strings, so they must be compared with equals rather than ==.
     */
    private String roomId;
    private String groupId;
    /**
     * A separate value from the sign-in token that AppConstants adds to requests; the two are not
     * interchangeable.
     */
    private String accessToken;
    /**
     * Arrives with the room info rather than with sign-in, together with the access token above.
     */
    private String userSig;
    private String sellerName;
    private String sellerBrandPic;
    private String welcome;

    public int getBroadcastStatus() {
        return broadcastStatus;
    }

    public void setBroadcastStatus(int broadcastStatus) {
        this.broadcastStatus = broadcastStatus;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserSig() {
        return userSig;
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerBrandPic() {
        return sellerBrandPic;
    }

    public void setSellerBrandPic(String sellerBrandPic) {
        this.sellerBrandPic = sellerBrandPic;
    }

    public String getWelcome() {
        return welcome;
    }

    public void setWelcome(String welcome) {
        this.welcome = welcome;
    }
}
