/*
 * Sends signed requests to the multiplayer and support backends. executeSecureRequest adds fixed
 * client and device fields, a timestamp and an action name to the caller's parameters. It signs
 * the sorted key=value text with the HmacSha256Signer, keyed by the Md5Hasher hash of a private
 * key, and hands the request to NetworkUtils. Failures go to the ExceptionHandler and replies are
 * ignored. Both keys are rebuilt from string resources on every request, and the host and port
 * come from AppConfig for each ApiType.
 */
package com.ixdaria.android.api;

import android.content.Context;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.codec.GzipBase58StringEncoder;
import com.janoside.exception.ExceptionHandler;
import com.janoside.hash.Hasher;
import com.janoside.hash.Md5Hasher;
import com.janoside.security.HmacSha256Signer;
import com.janoside.security.Signer;
import com.janoside.security.encryption.XorEncryptor;
import com.janoside.util.SystemTimeSource;
import com.janoside.util.TimeSource;
import com.janoside.util.TimeSourceAware;
import com.janoside.util.UrlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiClient implements TimeSourceAware {

    private Context appContext;
    private NetworkUtils networkUtils;
    private ExceptionHandler exceptionHandler;
    private AppConfig appConfig;
    private Signer requestSigner;
    private Hasher<String, String> keyHasher;
    /**
     * Defaults to the system clock; setTimeSource can replace it, which changes the
     * requestTimestamp that is sent and signed.
     */
    private TimeSource timeSource;
    private GzipBase58StringEncoder gzipBase58StringEncoder;

    /**
     * Registers itself before requesting injections, and builds its own signer, hasher, clock and
     * encoder instead of injecting them.
     */
    public ApiClient() {
        DependencyInjector.registerObject(this);

        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");

        requestSigner = new HmacSha256Signer();
        keyHasher = new Md5Hasher();
        timeSource = new SystemTimeSource();
        gzipBase58StringEncoder = new GzipBase58StringEncoder();
    }

    /**
     * The data is compressed and Base58-encoded by GzipBase58StringEncoder, with "gzb58_" put in
     * front of the encoded text.
     */
    public void log(String category, String data) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("category", category);
        parameters.put("data", "gzb58_" + gzipBase58StringEncoder.encode(data));

        executeSecureRequest(ApiType.Support, "/api/log", parameters);
    }

    public void checkAdvertiserApp(String uniquePlayStoreId) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("googlePlayUniqueId", uniquePlayStoreId);

        executeSecureRequest(ApiType.Multiplayer, "/api/checkAdvertiserApp", parameters);
    }

    /**
     * Reads six string resources and runs the sixth through XorEncryptor.decrypt once per segment,
     * from the fifth segment back to the first. The output of each pass feeds the next.
     */
    public String getApiPublicKey(ApiType apiType) {
        List<String> segments = Arrays.asList(appContext.getResources().getString(R.string.x_data_aapuk_1),
                appContext.getResources().getString(R.string.x_data_aapuk_2),
                appContext.getResources().getString(R.string.x_data_aapuk_3),
                appContext.getResources().getString(R.string.x_data_aapuk_4),
                appContext.getResources().getString(R.string.x_data_aapuk_5));

        String key = appContext.getResources().getString(R.string.x_data_aapuk_6);

        for (int i = segments.size() - 1; i >= 0; --i) {
            XorEncryptor encryptor = new XorEncryptor(segments.get(i));
            key = encryptor.decrypt(key);
        }

        return key;
    }

    /**
     * Same five-pass scheme as getApiPublicKey over its own six resources; it runs again for every
     * signed request.
     */
    public String getApiPrivateKey(ApiType apiType) {
        List<String> segments = Arrays.asList(appContext.getResources().getString(R.string.x_data_aapk_1),
                appContext.getResources().getString(R.string.x_data_aapk_2),
                appContext.getResources().getString(R.string.x_data_aapk_3),
                appContext.getResources().getString(R.string.x_data_aapk_4),
                appContext.getResources().getString(R.string.x_data_aapk_5));

        String key = appContext.getResources().getString(R.string.x_data_aapk_6);

        for (int i = segments.size() - 1; i >= 0; --i) {
            XorEncryptor encryptor = new XorEncryptor(segments.get(i));
            key = encryptor.decrypt(key);
        }

        return key;
    }

    /**
     * Multiplayer reads the account host and port keys and Support reads the support ones; any
     * other type passes a null host and port 0 to UrlUtil.buildBaseUrl.
     */
    public String getApiBaseUrl(ApiType apiType) {
        String host = null;
        int port = 0;

        if (apiType == ApiType.Multiplayer) {
            host = appConfig.getString("AccountApiHost");
            port = appConfig.getInteger("AccountApiPort");
        } else if (apiType == ApiType.Support) {
            host = appConfig.getString("SupportApiHost");
            port = appConfig.getInteger("SupportApiPort");
        }

        return UrlUtil.buildBaseUrl(host, port);
    }

    public void executeSecureRequest(ApiType apiType, String uriPath, Map<String, String> parameters, boolean toCache) {
        // Copies the caller's map so the added fields never leak back to the caller. The fixed
        // fields put below overwrite any caller entries with the same key.
        Map<String, String> updatedParameters = new HashMap<>(parameters);
        updatedParameters.put("apiPublicKey", getApiPublicKey(apiType));

        updatedParameters.put("requestTimestamp", Long.toString(timeSource.getCurrentTime()));
        // The action is the lowercased last path segment: "/api/checkAdvertiserApp" gives
        // "checkadvertiserapp".
        updatedParameters.put("requestAction", uriPath.toLowerCase(Locale.US).substring(uriPath.lastIndexOf('/') + 1));

        updatedParameters.put("appPlatform", "android");
        updatedParameters.put("appGroupName", AndroidUtils.getAppGroupName());
        updatedParameters.put("appUniqueId", AndroidUtils.getAppUniqueId());
        updatedParameters.put("appVersion", AndroidUtils.getAppVersion().toString());
        updatedParameters.put("deviceUniqueId", AndroidUtils.getDeviceUuid());
        updatedParameters.put("deviceType", AndroidUtils.getDeviceType());
        updatedParameters.put("apiClientType", "android");
        updatedParameters.put("apiClientVersion", "1.0");

        // Keys are sorted so the signed text does not depend on HashMap order. Example: {b=2, a=1}
        // becomes "a=1,b=2" once the trailing comma is removed. The fixed fields added above mean
        // the builder is never empty when that comma is deleted.
        ArrayList<String> sortedKeys = new ArrayList<>(updatedParameters.keySet());
        Collections.sort(sortedKeys);

        StringBuilder sb = new StringBuilder();

        for (String key : sortedKeys) {
            sb.append(key);
            sb.append('=');
            sb.append(updatedParameters.get(key));
            sb.append(',');
        }

        sb.deleteCharAt(sb.length() - 1);
        // The private key is hashed first, and the hash, not the raw key, is the signing key.
        String hashedPrivateKey = keyHasher.hash(getApiPrivateKey(apiType));

        String requestSignature = requestSigner.sign(sb.toString(), hashedPrivateKey);
        // Added after signing, so the signature itself is not part of the signed text.
        updatedParameters.put("requestSignature", requestSignature);

        // Sends the parameter map with the signature included; toCache is passed to NetworkUtils
        // unchanged.
        networkUtils.downloadUtf8StringFromUrl(getApiBaseUrl(apiType) + uriPath, updatedParameters, toCache, new NetworkUtils.Utf8CompletionHandler() {
            @Override
            public void onFailure(String url, Throwable error) {
                exceptionHandler.handleException(error);
            }

            // Replies are ignored; only failures are acted on.
            @Override
            public void onSuccess(String data) {

            }
        });
    }

    /**
     * Default form used by log and checkAdvertiserApp, with caching off.
     */
    public void executeSecureRequest(ApiType apiType, String uriPath, Map<String, String> parameters) {
        executeSecureRequest(apiType, uriPath, parameters, false);
    }

// --------------------------------------------------------------------------
// Dependency Injection Setters
// --------------------------------------------------------------------------
//region Dependency Injection Setters

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }

    @Override
    public void setTimeSource(TimeSource timeSource) {
        this.timeSource = timeSource;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

//endregion

}
