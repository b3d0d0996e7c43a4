/*
 * Null-or-empty check and UTF-8 Base64 conversion with android.util.Base64, without line wrapping.
 */
package com.quavotro.lib.utils.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class UtilString {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Base64 of the UTF-8 bytes, with no line breaks.
     */
    public static String encodeBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeBase64(String base64) {
        // Reverses encodeBase64. Input that isn't valid Base64 throws IllegalArgumentException.
        return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
