package com.ixdaria.cardgame.ui.view;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * The help page: the copy HelpContentPrefetcher last downloaded (help2.html in the app's files),
 * else the bundled one. The optional string extra InitialIdExtrasKey names the element to scroll
 * to once the page has loaded (e.g. "community-policy-7705e49088").
 */
public class HelpActivity extends WebContentActivity {

    public static final String InitialIdExtrasKey = "InitialIdExtrasKey";

    private String initialId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            initialId = extras.getString(InitialIdExtrasKey);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getCachedContentFileName() {
        return "help2.html";
    }

    @Override
    protected String getDefaultContentAssetPath() {
        return "help2.html";
    }

    @Override
    protected String getScreenTitle() {
        return "Help";
    }

    @Override
    protected void onPageFinished(WebView view) {
        // Only once, and only for an id made of safe characters, since it goes into a script.
        if ((initialId != null) && initialId.matches("[A-Za-z0-9_-]+")) {
            view.evaluateJavascript(
                    "(function() { var e = document.getElementById('" + initialId + "'); if (e) { e.scrollIntoView(); } })();",
                    null);
        }

        initialId = null;
    }
}
