package com.ixdaria.android.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads text files bundled under res/raw.
 */
public class RawResourceReader {

    private RawResourceReader() {
    }

    /**
     * The whole resource decoded as UTF-8, line breaks kept. A resource that cannot be read throws
     * an unchecked exception, since callers (shaders, default configs) cannot go on without it.
     */
    public static String readTextFileFromRawResource(Context context, int resourceId) {
        try (InputStream inputStream = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }

            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Unable to read raw resource " + resourceId, e);
        }
    }
}
