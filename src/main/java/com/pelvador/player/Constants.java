/*
 * Holds the State enum shared by pushers and the player listener.
 */
package com.pelvador.player;

public class Constants {
    /** 推流/播放状态 */
    public enum State {
        IDLE, BUFFER, START, STOP, END
    }
}
