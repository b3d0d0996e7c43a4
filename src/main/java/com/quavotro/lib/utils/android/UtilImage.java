/*
 * Compresses a bitmap into an in-memory byte array in the given format and quality; lossless
 * formats such as PNG ignore quality.
 */
package com.quavotro.lib.utils.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class UtilImage {

    public static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }
}
