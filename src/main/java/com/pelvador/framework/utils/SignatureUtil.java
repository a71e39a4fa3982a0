/*
 * Reads the app's own package name and signing certificate from PackageManager and hashes the
 * certificate through Md5Encode.hex.
 */
package com.pelvador.framework.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * 应用包名与签名
 */
public final class SignatureUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * @return 首个签名证书的SHA1（小写十六进制），取不到时为空串
     */
    public static String getSignatureSHA1(Context context) {
        try {
            Signature[] signs = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is used; when the app has several signers, the others are
            // ignored.
            return Md5Encode.hex("SHA1", signs[0].toByteArray());
        } catch (Exception e) {
            return "";
        }
    }
}
