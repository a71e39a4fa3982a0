// Replacement for the Tencent IM SDK (not served): a user's profile as the relay reports it.
package com.tencent.imsdk;

public class TIMUserProfile {
    private final String identifier, nickName;

    TIMUserProfile(String identifier, String nickName) {
        this.identifier = identifier;
        this.nickName = nickName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getNickName() {
        return nickName;
    }
}
