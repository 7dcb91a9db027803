package com.app.base.util;

import android.util.Base64;

public class Base64Util {

    /**
     * Standard Base64, padded, on one line.
     */
    public static String encodeBytes(byte[] data) {
        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
