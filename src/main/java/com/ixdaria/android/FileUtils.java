package com.ixdaria.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes files in the app's private files directory (Context.openFileInput /
 * openFileOutput), the same place getFileStreamPath and deleteFile look. Names are plain file
 * names, without directories. Nothing here throws checked exceptions: a missing file reads as
 * null, and any other I/O failure is rethrown unchecked.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Stored as UTF-8. The data goes to a temporary file first and then replaces the old file, so
     * a failed write leaves the previous contents in place.
     */
    public static void writeStringToFile(String data, String fileName, Context context) {
        writeBytesToFile(data.getBytes(StandardCharsets.UTF_8), fileName, context);
    }

    /**
     * Null if the file does not exist.
     */
    public static String readFileToString(String fileName, Context context) {
        byte[] bytes = readFileToBytes(fileName, context);

        return (bytes != null) ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    /**
     * Null if the file does not exist.
     */
    public static byte[] readFileToBytes(String fileName, Context context) {
        try (InputStream inputStream = context.openFileInput(fileName)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;

            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }

            return outputStream.toByteArray();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            throw new RuntimeException("Unable to read file " + fileName, e);
        }
    }

    public static void writeBytesToFile(byte[] data, String fileName, Context context) {
        // One temporary file per thread, so two threads writing the same file do not mix bytes.
        String temporaryFileName = fileName + "." + Thread.currentThread().getId() + ".tmp";

        try (FileOutputStream outputStream = context.openFileOutput(temporaryFileName, Context.MODE_PRIVATE)) {
            outputStream.write(data);
            outputStream.getFD().sync();
        } catch (IOException e) {
            context.deleteFile(temporaryFileName);
            throw new RuntimeException("Unable to write file " + fileName, e);
        }

        File temporaryFile = context.getFileStreamPath(temporaryFileName);
        File file = context.getFileStreamPath(fileName);

        if (!temporaryFile.renameTo(file)) {
            context.deleteFile(temporaryFileName);
            throw new RuntimeException("Unable to replace file " + fileName);
        }
    }
}
