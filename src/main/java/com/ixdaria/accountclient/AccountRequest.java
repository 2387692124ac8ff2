/*
 * Builds and sends one request per connect() call, with no retry. connect() hands send() to a
 * shared pool thread. send() encodes the parameters once through buildParameterString(), places
 * them in the URL or the body, reads the reply through readBody() and parses it into a map or an
 * AccountError. Whatever send() returns or throws is carried back to the main thread and handed to
 * finish(), which reports to the delegate first and then to the completion handler.
 */
package com.ixdaria.accountclient;

import android.os.Handler;
import android.os.Looper;

import com.janoside.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One call to the account API. The parameters go form-encoded, in the query string for GET and in
 * the body for POST; parameters with a null value are left out. The reply must be a JSON object.
 *
 * connect() sends the request on a background thread. The delegate and then the completion
 * handler hear the outcome on the main thread: a 2xx reply as its map, a non-2xx reply (or one that
 * is not a JSON object) as an AccountError carrying the server's "errorMessage", and a failure to
 * reach the server as its IOException. HTTPS uses the JVM's default trust (a test run trusts the
 * stand-in's certificate through javax.net.ssl.trustStore).
 */
public class AccountRequest {

    private static final Logger logger = LoggerFactory.getLogger("AccountRequest");

    /**
     * Applied separately to connecting and to each read, so a slowly trickling reply can take
     * longer than 15 seconds overall.
     */
    private static final int TimeoutMillis = 15000;

    /**
     * Cached pool: requests run in parallel, idle threads are reused, and daemon threads do not
     * keep the process alive while a request is pending.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AccountRequest");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<String, Object> parameters;
    private final String method;
    private final AccountRequestDelegate delegate;
    private final String url;
    /**
     * Not final so it can be set after construction; it must be set before connect() for finish()
     * to see it.
     */
    private AccountRequestCompletionHandler completionHandler;

    public AccountRequest(Map<String, Object> parameters, String method, AccountRequestDelegate delegate, String url) {
        this.parameters = parameters;
        this.method = method;
        this.delegate = delegate;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setCompletionHandler(AccountRequestCompletionHandler completionHandler) {
        this.completionHandler = completionHandler;
    }

    /**
     * Throwable is caught so any failure, including a RuntimeException from a malformed URL,
     * reaches the callbacks instead of ending silently on the pool thread.
     */
    public void connect() {
        executor.execute(() -> {
            Map<String, Object> result = null;
            Throwable error = null;

            try {
                result = send();
            } catch (Throwable t) {
                error = t;
            }

            final Map<String, Object> finalResult = result;
            final Throwable finalError = error;
            new Handler(Looper.getMainLooper()).post(() -> finish(finalResult, finalError));
        });
    }

    /**
     * Exactly one of result and error is non-null, because send() either returns a map or throws.
     */
    private void finish(Map<String, Object> result, Throwable error) {
        if (delegate != null) {
            if (error == null) {
                delegate.requestDidLoad(this, result);
            } else {
                delegate.requestDidFail(this, error);
            }
        }

        if (completionHandler != null) {
            completionHandler.onCompleted(this, result, error);
        }
    }

    private Map<String, Object> send() throws IOException, AccountError {
        // Any method other than POST, compared case-insensitively, is sent as GET: "post" posts,
        // "PUT" sends a GET.
        boolean post = "POST".equalsIgnoreCase(method);
        String query = buildParameterString();

        String requestUrl = url;
        if (!post && query.length() > 0) {
            requestUrl = url + (url.contains("?") ? "&" : "?") + query;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        try {
            connection.setConnectTimeout(TimeoutMillis);
            connection.setReadTimeout(TimeoutMillis);
            connection.setUseCaches(false);
            connection.setRequestMethod(post ? "POST" : "GET");
            connection.setRequestProperty("Accept", "application/json");

            if (post) {
                byte[] body = query.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body length is known up front, so the body is streamed without being
                // buffered.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }

            int statusCode = connection.getResponseCode();
            boolean success = statusCode >= 200 && statusCode < 300;
            // Non-2xx replies are read from the error stream, which may be null; readBody() then
            // gives an empty body.
            String body = readBody(success ? connection.getInputStream() : connection.getErrorStream());

            Map<String, Object> reply = null;
            try {
                // An empty or non-object body fails to parse and leaves reply null, so even a 200
                // reply in HTML ends as an AccountError carrying status 200.
                reply = new JsonObject(body).toMap();
            } catch (RuntimeException e) {
                logger.debug("Reply from {} is not a JSON object (status {})", url, statusCode);
            }

            if (success && reply != null) {
                return reply;
            }

            Object errorMessage = (reply != null) ? reply.get("errorMessage") : null;
            throw new AccountError((errorMessage != null) ? errorMessage.toString() : "The account server answered with status " + statusCode + ".", statusCode);
        } finally {
            // Runs on both the return and the throw paths.
            connection.disconnect();
        }
    }

    private String buildParameterString() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();

        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                // Entries with a null key or value are skipped, so {a=null, b=2} encodes as "b=2".
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }

                if (sb.length() > 0) {
                    sb.append('&');
                }

                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                // Values are sent as their toString() and form-encoded, so "a b" becomes "a+b".
                sb.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }
        }

        return sb.toString();
    }

    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }

        // Closes the stream even when a read fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
