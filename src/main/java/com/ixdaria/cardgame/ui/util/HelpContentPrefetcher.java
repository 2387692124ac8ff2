/*
 * Downloads the help page text and saves it to a local file named help2.html whenever an app
 * config update notification arrives. The constructor pulls four collaborators from the dependency
 * injector, then subscribes prefetchHelpContent to that notification. The download runs through
 * NetworkUtils, and on success the text is written to disk on a new background thread. Download
 * and write failures both go to the injected exception handler and are not thrown.
 */
package com.ixdaria.cardgame.ui.util;

import android.content.Context;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.FileUtils;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.exception.ExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpContentPrefetcher {

    private static final Logger logger = LoggerFactory.getLogger("HelpContentPrefetcher");

    private Context appContext;
    private NotificationCenter notificationCenter;
    private ExceptionHandler exceptionHandler;
    private NetworkUtils networkUtils;

    public HelpContentPrefetcher() {
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // Registration comes after the injection requests because it reads the injected
        // notificationCenter. The handler is named here by string, so renaming prefetchHelpContent
        // means changing this string too.
        notificationCenter.addObserver(this, "prefetchHelpContent", "AppConfigDidUpdateNotification");
    }

    public void prefetchHelpContent(final Notification notification) {
        logger.debug("Pre-fetching Help content from {}...", AndroidUtils.getHelpContentUrl());

        networkUtils.downloadUtf8StringFromUrl(AndroidUtils.getHelpContentUrl(), new NetworkUtils.Utf8CompletionHandler() {
            @Override
            public void onSuccess(final String data) {
                // The logged count is the length of the string encoded in the platform default
                // charset, not its character count.
                logger.debug("Pre-fetching Help content: downloaded {} bytes", data.getBytes().length);

                // The file write is moved off the callback's thread. Anything it throws is routed
                // to the exception handler, so it does not end the thread silently.
                new Thread(() -> {
                    try {
                        FileUtils.writeStringToFile(data, "help2.html", appContext);
                    } catch (Throwable t) {
                        exceptionHandler.handleException(t);
                    }
                }).start();
            }

            @Override
            public void onFailure(String errorMessage, Throwable t) {
                exceptionHandler.handleException(t);
            }
        });
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
