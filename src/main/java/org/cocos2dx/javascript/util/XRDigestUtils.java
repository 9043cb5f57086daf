/*
 * Computes the MD5 digest of a byte array and writes it as 32 lowercase hex digits.
 */
package org.cocos2dx.javascript.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XRDigestUtils {

    /**
     * md5 摘要，小写十六进制
     */
    public static String md5DigestAsHex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // Masking with 0xff stops sign extension, so -1 gives ff, and %02x pads 5 to 05,
                // keeping every byte at two digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
