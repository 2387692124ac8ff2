/*
 * Shows web content handed in through intent extras, either as a ready HTML string or as a URL to
 * download, in place of a cached file or bundled asset. onCreate copies the extras into fields
 * before the superclass setup runs, so the fields are filled when the base class asks fetchHtml
 * and getBaseUrl for content. When the HTML passes through formatHtml, a short title tag found in
 * it becomes the screen title.
 */
package com.ixdaria.cardgame.ui.view;

import android.os.Bundle;

import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenericWebContentActivity extends WebContentActivity {

    /**
     * Captures a title made only of ASCII letters, digits and whitespace; a title containing
     * punctuation such as an apostrophe does not match, so the screen title stays unchanged.
     */
    private static final Pattern HtmlTitlePattern = Pattern.compile("<title>([a-zA-Z0-9\\s]*)</title>");

    public static final String EXTRAS_WEBCONTENT = "EXTRAS_WEBCONTENT";
    public static final String EXTRAS_CONTENT_URL = "EXTRAS_CONTENT_URL";
    public static final String EXTRAS_BASEURL = "EXTRAS_BASEURL";

    private String content;
    private String contentUrl;
    private String baseUrl;

    @Override
    protected String getCachedContentFileName() {
        // Content here comes only from extras, so these base-class hooks for a cache file and a
        // bundled asset are not supported and throw if called.
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getDefaultContentAssetPath() {
        throw new UnsupportedOperationException();
    }

    private void checkForPassedInContentTemplate() {
        Bundle bundle = getIntent().getExtras();
        // Each extra is copied only when present, so a missing extra leaves its field null and the
        // matching fallback in fetchHtml or getBaseUrl applies.
        if (bundle != null) {
            String content = bundle.getString(EXTRAS_WEBCONTENT);
            if (content != null) {
                this.content = content;
            }

            String contentUrl = bundle.getString(EXTRAS_CONTENT_URL);
            if (contentUrl != null) {
                this.contentUrl = contentUrl;
            }

            String baseUrl = bundle.getString(EXTRAS_BASEURL);
            if (baseUrl != null) {
                this.baseUrl = baseUrl;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the fields already hold the extras while the superclass
        // sets itself up.
        checkForPassedInContentTemplate();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String formatHtml(String html) {
        try {
            Matcher matcher = HtmlTitlePattern.matcher(html);
            if (matcher.find()) {
                String title = matcher.group(1);
                // Titles of 30 or more characters are skipped; e.g. "Rules of Spades" (15
                // characters) becomes the title. The update is posted to the UI thread, whichever
                // thread formatHtml runs on.
                if (title != null && title.length() < 30) {
                    runOnUiThread(() -> setTitle(title.trim()));
                }
            }
        } catch (Throwable th) {
            // A failure while reading the title is only reported; the HTML still goes on to the
            // base formatter.
            exceptionHandler.handleException(th);
        }

        return super.formatHtml(html);
    }

    @Override
    protected void fetchHtml(FetchHtmlCompletionHandler completionHandler) {
        // Inline content wins over a URL when both extras are given; with neither, the handler
        // gets a failure with null HTML.
        if (content != null) {
            completionHandler.onComplete(true, content);
        } else if (contentUrl != null) {
            NetworkUtils networkUtils = (NetworkUtils) DependencyInjector.getObjectWithGlobalId("NetworkUtils");
            networkUtils.downloadUtf8StringFromUrl(contentUrl, new NetworkUtils.Utf8CompletionHandler() {
                @Override
                public void onSuccess(String content) {
                    completionHandler.onComplete(true, content);
                }

                @Override
                public void onFailure(String error, Throwable exception) {
                    // A failed download is reported and turned into a failed completion, so the
                    // handler learns of the failure instead of being left waiting.
                    exceptionHandler.handleException(exception);
                    completionHandler.onComplete(false, null);
                }
            });
        } else {
            completionHandler.onComplete(false, null);
        }
    }

    @Override
    protected String getBaseUrl() {
        // Falls back to the base class's URL when no extra supplied one.
        if (baseUrl == null) {
            return super.getBaseUrl();
        } else {
            return baseUrl;
        }
    }
}
