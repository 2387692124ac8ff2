/*
 * Checks whether the device has an active network and, when it does, whether a host name resolves
 * through DNS on a background thread, reporting the outcome to a completion handler. The context
 * and exception handler arrive through the setters below after the constructor requests them by
 * name, so both must be set before either check runs.
 */
package com.ixdaria.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.exception.ExceptionHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ReachabilityChecker {

    Context appContext;
    ExceptionHandler exceptionHandler;

    public ReachabilityChecker() {
        // The fields are filled through the matching setters rather than assigned here, and
        // registering this instance lets other objects be injected with it under its name.
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");

        DependencyInjector.registerObject(this, "ReachabilityChecker");
    }

    public boolean isInternetReachable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null result means there is no active network at all; an active network can also exist
        // without being connected, so both conditions are checked.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void checkReachabilityOfHost(String host, final SuccessCompletionHandler handler) {
        if(isInternetReachable()) {
            new Thread(() -> {
                try {
                    // Only name resolution is tested and no connection is opened, so success means
                    // the name resolved, not that the host answers.
                    InetAddress.getByName(host);

                    AndroidUtils.runOnMainLooper(() -> {
                        handler.onCompleted(true);
                    });

                } catch (UnknownHostException e) {
                    exceptionHandler.handleException(e);

                    AndroidUtils.runOnMainLooper(() -> {
                        handler.onCompleted(false);
                    });
                }
            }).start();
        } else {
            // Offline, the handler is called at once on the caller's thread, unlike the threaded
            // path, which always reports back on the main looper.
            handler.onCompleted(false);
        }
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
