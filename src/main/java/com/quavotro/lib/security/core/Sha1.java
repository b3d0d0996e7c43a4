/*
 * Hashes text as its UTF-8 bytes with SHA-1 and returns the 20-byte digest as 40 lower-case hex
 * characters through Security.bytesToHex.
 */
package com.quavotro.lib.security.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1 {

    /**
     * SHA-1 of the UTF-8 text, as hex.
     */
    public static String getHash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return Security.bytesToHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must supply SHA-1, so the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
