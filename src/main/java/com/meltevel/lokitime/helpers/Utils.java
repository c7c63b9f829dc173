package com.meltevel.lokitime.helpers;

import android.view.View;

import java.util.Locale;

public class Utils {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static String notNull(String text) {
        return text == null ? "" : text;
    }

    /**
     * A card's id bytes as upper-case hex, "04A1B2" for {0x04, 0xA1, 0xB2}.
     */
    public static String byte2HexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                hex.append(String.format(Locale.US, "%02X", b & 0xFF));
            }
        }
        return hex.toString();
    }

    /**
     * The value of the named constant of an R class, or View.NO_ID, which finds no view.
     */
    public static int getResId(String name, Class<?> resClass) {
        try {
            return resClass.getField(name).getInt(null);
        } catch (Exception e) {
            return View.NO_ID;
        }
    }
}
