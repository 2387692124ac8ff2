package com.janoside.util;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public final class RandomUtil {

    private static final String[] Words = {
            "lorem", "ipsum", "dolor", "sit", "amet", "consectetur", "adipiscing", "elit", "sed", "do",
            "eiusmod", "tempor", "incididunt", "ut", "labore", "et", "dolore", "magna", "aliqua", "enim",
            "ad", "minim", "veniam", "quis", "nostrud", "exercitation", "ullamco", "laboris", "nisi", "aliquip"
    };

    private RandomUtil() {
    }

    /**
     * Returns a value in 0..Integer.MAX_VALUE-1, never negative, so callers may take "% n" of it.
     */
    public static int randomInt() {
        return ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
    }

    /**
     * Returns a value in 0..n-1.
     */
    public static int randomInt(int n) {
        return ThreadLocalRandom.current().nextInt(n);
    }

    public static UUID randomUuid() {
        return UUID.randomUUID();
    }

    /**
     * A version 4 (random) UUID drawn from the given source.
     */
    public static UUID randomUuid(SecureRandom random) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);

        bytes[6] = (byte) ((bytes[6] & 0x0f) | 0x40);
        bytes[8] = (byte) ((bytes[8] & 0x3f) | 0x80);

        long msb = 0;
        long lsb = 0;
        for (int i = 0; i < 8; i++) {
            msb = (msb << 8) | (bytes[i] & 0xff);
            lsb = (lsb << 8) | (bytes[i + 8] & 0xff);
        }

        return new UUID(msb, lsb);
    }

    /**
     * Filler text of wordCount words, capitalized and ending with a period, e.g. "Dolor sit amet.".
     */
    public static String randomSentence(int wordCount) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < wordCount; i++) {
            String word = Words[randomInt(Words.length)];
            if (i == 0) {
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            } else {
                sb.append(' ').append(word);
            }
        }

        return sb.append('.').toString();
    }
}
