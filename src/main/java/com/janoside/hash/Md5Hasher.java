/*
 * Hashes the string with the JDK's MessageDigest, then writes the 16-byte digest as hex, two
 * digits per byte.
 */
package com.janoside.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the UTF-8 bytes, as 32 lower-case hex digits.
 */
public class Md5Hasher implements Hasher<String, String> {

    @Override
    public String hash(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask turns a negative byte into 0 to 255 so each byte gives two digits, e.g.
                // -1 becomes ff.
                sb.append(String.format("%02x", b & 0xff));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
