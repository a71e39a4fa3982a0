package com.pelvador.cantonfair.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BaseUtil {

    /**
     * The text cut to max characters, with "..." when it was longer.
     */
    public static String getLimitString(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        // "abcdef" with max 3 gives "abc...", so a cut result has max + 3 characters.
        return text.substring(0, max) + "...";
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel. For example, 3dp at density 1.5 is 4.5, which
        // becomes 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A stamp in seconds, as the IM gives it, shown as the hour and minute.
     */
    public static String timestamp2Date(String seconds) {
        // Seconds are multiplied by 1000 into milliseconds and shown in the device's zone.
        // Long.parseLong throws on null or non-digits.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(seconds) * 1000));
    }
}
