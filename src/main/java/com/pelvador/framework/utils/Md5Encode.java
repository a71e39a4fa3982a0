/*
 * Hashes bytes with a named MessageDigest algorithm and writes the result as lower-case hex.
 * getMD5 hashes the text's UTF-8 bytes, and SignatureUtil reuses hex for SHA1.
 */
package com.pelvador.framework.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要工具
 */
public final class Md5Encode {

    /**
     * @return 小写32位十六进制MD5
     */
    public static String getMD5(String text) {
        return hex("MD5", text.getBytes(StandardCharsets.UTF_8));
    }

    static String hex(String algorithm, byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance(algorithm).digest(data);
            // BigInteger(1, d) reads the digest as positive, and the width d.length*2 keeps
            // leading zeros. For example, the 16 bytes of MD5 give %032x.
            return String.format("%0" + d.length * 2 + "x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
