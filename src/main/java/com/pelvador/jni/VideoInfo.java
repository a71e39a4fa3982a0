/*
 * Mutable frame holder that a LiveCallback returns from insertHardDecodedData.
 */
package com.pelvador.jni;

public class VideoInfo{
    public byte[] data;
    public int size;
    public int width;
    public int height;
    public long ts; //时间戳
    public int mediaFormat;
}
