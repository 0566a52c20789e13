/*
 * Computes SHA-256 digests of UTF-8 text and renders bytes as uppercase hexadecimal.
 */
package uk.co.norbenex.me_at.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {
    public static String bin2hex(byte[] binary) {
        // BigInteger(1, ...) reads the bytes as a non-negative number, and the zero-padded width
        // of two digits per byte keeps leading zero bytes: {0x00, 0x0F} gives width 4 and "000F".
        return String.format("%0" + (binary.length * 2) + "X", new BigInteger(1, binary));
    }

    public static String sha256(String text) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            // Every Java platform must provide SHA-256, so a missing algorithm is treated as
            // impossible rather than as a checked error.
            throw new AssertionError("No SHA-256 digest? WHAT THE FUCK?!");
        }
        digest.reset();
        var data = digest.digest(text.getBytes(Charset.forName("UTF-8")));
        // A SHA-256 digest is 32 bytes, so this always returns 64 hex characters.
        return bin2hex(data);
    }
}
