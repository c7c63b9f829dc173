package com.meltevel.lokitime.helpers;

import android.view.View;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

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

    /**
     * The login password as the device keeps it: a random salt and the PBKDF2 hash of the
     * password with that salt, both in hex, "salt:hash".
     */
    public static String hashPassword(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hashPassword(password, byte2HexString(salt));
    }

    private static String hashPassword(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 10000, 256);
            return salt + ":" + byte2HexString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the typed password gives the stored hash. A password that an earlier version kept
     * as plain text is compared as it is.
     */
    public static boolean matchesPassword(String stored, String password) {
        if (!stored.matches("[0-9A-F]{32}:[0-9A-F]{64}")) {
            return stored.equals(password);
        }
        return MessageDigest.isEqual(stored.getBytes(), hashPassword(password, stored.substring(0, 32)).getBytes());
    }
}
