/*
 * Wraps a Volley request queue with a 5 MB disk cache to fetch text, bytes or JSON over HTTP. Each
 * download must start on the main thread and reports back through a handler interface that pairs a
 * typed onSuccess with the shared onFailure. The JSON methods are layered on the UTF-8 string
 * download: they parse its text and route parse errors to onFailure.
 */
package com.ixdaria.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.janoside.exception.ExceptionHandler;
import com.janoside.json.JsonObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class NetworkUtils {
    private Context appContext;
    private RequestQueue requestQueue;
    private ExceptionHandler exceptionHandler;

    /**
     * The shared failure callback receives the request URL and either the Volley error or the
     * parse exception.
     */
    public interface FailureCompletionHandler {
        void onFailure(String url, Throwable t);
    }

    public interface Utf8CompletionHandler extends FailureCompletionHandler {
        void onSuccess(String json);
    }

    public interface BytesCompletionHandler extends FailureCompletionHandler {
        void onSuccess(byte[] bytes);
    }

    public interface JsonObjectCompletionHandler extends FailureCompletionHandler {
        void onSuccess(JsonObject jsonObject);
    }

    public interface JsonCompletionHandler extends FailureCompletionHandler {
        void onSuccess(Map<String, Object> jsonDictionary);
    }

    /**
     * appContext must be set before its cache directory is read below. The queue is started here
     * so requests run as soon as they are added.
     */
    public NetworkUtils() {
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");

        final DiskBasedCache cache = new DiskBasedCache(appContext.getCacheDir(), 5 * 1024 * 1024);
        final BasicNetwork network = new BasicNetwork(new HurlStack());

        this.requestQueue = new RequestQueue(cache, network);
        this.requestQueue.start();

        DependencyInjector.registerObject(this, "NetworkUtils");
    }

    public void downloadUtf8StringFromUrl(String urlString, Utf8CompletionHandler completionHandler) {
        downloadUtf8StringFromUrl(urlString, null, completionHandler);
    }

    public void downloadUtf8StringFromUrl(String urlString, Map<String, String> fields, Utf8CompletionHandler completionHandler) {
        downloadUtf8StringFromUrl(urlString, fields, false, completionHandler);
    }

    /**
     * Throws unless called on the main thread. For GET, fields become query parameters, so {page:
     * "2"} turns ".../items" into ".../items?page=2". For POST they go in a form-encoded body
     * through getParams. For this queue, Volley delivers the callbacks on the main thread.
     */
    public void downloadUtf8StringFromUrl(String urlString, Map<String, String> fields, boolean isPost, Utf8CompletionHandler completionHandler) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("downloadUtf8StringFromUrl must be called on main thread");
        }

        if (fields != null && !isPost) {
            Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                uriBuilder.appendQueryParameter(field.getKey(), field.getValue());
            }

            urlString = uriBuilder.build().toString();
        }
        // The listeners need an effectively final copy because urlString may have been reassigned
        // above.
        final String finalUrlString = urlString;

        StringRequest stringRequest = new StringRequest(isPost ? Request.Method.POST : Request.Method.GET, urlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        completionHandler.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FirebaseCrashlytics.getInstance().log("NetworkUtils download string error " + finalUrlString);
                        completionHandler.onFailure(finalUrlString, error);
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            // Volley reads params only to build a request body, which it does for POST. For GET,
            // the same map was already folded into the URL.
            @Override
            protected Map<String, String> getParams() {
                return fields;
            }

            // Always decodes as UTF-8, whatever charset the response declares. The
            // platform-charset fallback runs only if UTF-8 is unsupported, and that case is
            // reported. Cache headers are parsed so the disk cache can store the response.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    parsed = new String(response.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    parsed = new String(response.data);

                    exceptionHandler.handleException(e);
                }
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        // Sets a 15-second timeout, no retries and a backoff multiplier of 1.0, so a slow or
        // failed request goes to onFailure after one attempt.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                15000, 0,
                1.0f
        );
        stringRequest.setRetryPolicy(retryPolicy);

        requestQueue.add(stringRequest);
    }

    /**
     * Uses the same main-thread rule and retry policy as the string download, but takes no fields
     * and passes the body bytes through unchanged.
     */
    public void downloadBytesFromUrl(String urlString, BytesCompletionHandler completionHandler) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("downloadBytesFromUrl must be called on main thread");
        }

        Request<byte[]> request = new Request<byte[]>(Request.Method.GET, urlString,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FirebaseCrashlytics.getInstance().log("NetworkUtils download bytes error " + urlString);
                        completionHandler.onFailure(urlString, error);
                    }
                }
        ) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            // Request has no success listener of its own, so delivery is overridden to hand the
            // bytes to the handler.
            @Override
            protected void deliverResponse(byte[] response) {
                completionHandler.onSuccess(response);
            }
        };

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                15000, 0,
                1.0f
        );
        request.setRetryPolicy(retryPolicy);

        requestQueue.add(request);
    }

    /**
     * Sends a GET with no fields. The try also covers the caller's onSuccess, so an exception
     * thrown there is reported and then delivered to onFailure too.
     */
    public void downloadJsonDictionaryFromUrl(String urlString, JsonCompletionHandler completionHandler) {
        downloadUtf8StringFromUrl(urlString, new Utf8CompletionHandler() {
            @Override
            public void onFailure(String url, Throwable t) {
                completionHandler.onFailure(url, t);
            }

            @Override
            public void onSuccess(String json) {
                try {
                    JsonObject jsonObject = new JsonObject(json);
                    Map<String, Object> map = jsonObject.toMap();

                    completionHandler.onSuccess(map);
                } catch (Throwable t) {
                    exceptionHandler.handleException(t);

                    completionHandler.onFailure(urlString, t);
                }
            }
        });
    }

    /**
     * Works like the dictionary variant but hands over the JsonObject itself. A parse error or a
     * throwing onSuccess ends in onFailure with the original URL.
     */
    public void downloadJsonObjectFromUrl(String urlString, JsonObjectCompletionHandler completionHandler) {
        downloadUtf8StringFromUrl(urlString, new Utf8CompletionHandler() {
            @Override
            public void onFailure(String url, Throwable t) {
                completionHandler.onFailure(url, t);
            }

            @Override
            public void onSuccess(String json) {
                try {
                    JsonObject jsonObject = new JsonObject(json);

                    completionHandler.onSuccess(jsonObject);
                } catch (Throwable t) {
                    exceptionHandler.handleException(t);

                    completionHandler.onFailure(urlString, t);
                }
            }
        });
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }
}
