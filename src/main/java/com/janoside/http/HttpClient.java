/*
 * Sends one JSON POST per call on a new connection and returns the whole reply as UTF-8 text. post
 * writes the body, chooses the success or error stream by status and always disconnects; readFully
 * drains and closes whichever stream it is given.
 */
package com.janoside.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Minimal blocking HTTP client over HttpURLConnection.
 */
public class HttpClient {

    /**
     * POSTs the body as UTF-8 JSON and returns the response body. A status outside 2xx, or an I/O
     * failure, throws an unchecked exception.
     */
    public String post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Connecting may take 15 seconds and each read 30 seconds before a
            // SocketTimeoutException, which is an IOException, ends the call.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }

            // The body stream is already closed above; this call sends the request and waits for
            // the status.
            int status = connection.getResponseCode();
            boolean success = (status >= 200 && status < 300);
            // For error statuses the text comes from getErrorStream, which may be null; readFully
            // turns null into an empty string.
            String response = readFully(success ? connection.getInputStream() : connection.getErrorStream());

            if (!success) {
                throw new IOException("HTTP " + status + " from " + url + ": " + response);
            }

            return response;
        } catch (IOException e) {
            // This also catches the non-2xx IOException thrown above, so callers get a
            // RuntimeException carrying the status, URL and body.
            throw new RuntimeException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readFully(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }

        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
