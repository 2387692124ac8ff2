/*
 * Signs the data with a new Mac instance on each call, so no Mac is shared between threads, and
 * writes the 32-byte result as hex.
 */
package com.janoside.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 of the UTF-8 data keyed with the UTF-8 key, as 64 lower-case hex digits.
 */
public class HmacSha256Signer implements Signer {

    @Override
    public String sign(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder(signature.length * 2);
            for (byte b : signature) {
                // The mask maps each byte to 0 to 255 so it always prints as two hex digits, e.g.
                // 10 prints as 0a.
                sb.append(String.format("%02x", b & 0xff));
            }

            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
