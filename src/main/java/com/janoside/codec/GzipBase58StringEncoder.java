/*
 * Reads the compressed bytes as one unsigned number and writes out its base-58 digits, then adds
 * the leading-zero marks.
 */
package com.janoside.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Gzips the UTF-8 bytes of a string, then writes them in Base58 with the Bitcoin alphabet (each
 * leading zero byte becomes a '1').
 */
public class GzipBase58StringEncoder {

    private static final char[] Alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
    private static final BigInteger Base = BigInteger.valueOf(58);

    public String encode(String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream at the end of this block writes its trailer, so the bytes are
        // taken from out only afterwards.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        byte[] bytes = out.toByteArray();

        StringBuilder sb = new StringBuilder();
        BigInteger number = new BigInteger(1, bytes);
        // Digits come out least significant first, e.g. 59 gives remainder 1 ('2') and then 1
        // ('2'); the final reverse puts them in order.
        while (number.signum() > 0) {
            BigInteger[] quotientAndRemainder = number.divideAndRemainder(Base);
            sb.append(Alphabet[quotientAndRemainder[1].intValue()]);
            number = quotientAndRemainder[0];
        }

        // The number loses leading zero bytes, so each one is appended as Alphabet[0]; after the
        // reverse these marks end up in front.
        for (int i = 0; i < bytes.length && bytes[i] == 0; i++) {
            sb.append(Alphabet[0]);
        }

        return sb.reverse().toString();
    }
}
