package com.ixdaria.cardgame.ui.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.FileUtils;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.exception.ExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A screen showing one HTML page in a WebView. By default the page is the cached file
 * (getCachedContentFileName, in the app's files) or, without one, the bundled asset
 * (getDefaultContentAssetPath); subclasses may fetch it otherwise. Links to other pages open
 * outside the app ("external:" links drop that prefix); links within the page stay in it.
 */
public abstract class WebContentActivity extends AstarActivity {
    private static final Logger logger = LoggerFactory.getLogger("WebContentActivity");

    /**
     * Told once the HTML is there: ok with the HTML, or not ok (html may be null).
     */
    public interface FetchHtmlCompletionHandler {
        void onComplete(boolean ok, String html);
    }

    protected ExceptionHandler exceptionHandler;
    protected WebView webView;
    private View progressBar;

    public WebContentActivity() {
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        String title = getScreenTitle();
        if ((title != null) && (getSupportActionBar() != null)) {
            getSupportActionBar().setTitle(title);
        }

        setContentView(R.layout.cardgame_web_content_activity);

        progressBar = findViewById(R.id.webContentProgressBar);
        webView = findViewById(R.id.webContentWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleLink(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebContentActivity.this.onPageFinished(view);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (view == webView) {
                    AndroidUtils.trackAnalyticsForOnRenderProcessGone(WebContentActivity.this.getClass().getSimpleName(), detail);
                    webView = null;
                    finish();
                    return true;
                }

                return false;
            }
        });

        fetchHtml((ok, html) -> runOnUiThread(() -> showHtml(ok, html)));
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void applyInsets(SafeArea safeArea) {
        super.applyInsets(safeArea);

        View container = findViewById(R.id.webContentContainer);
        if ((safeArea != null) && (container != null)) {
            LayoutUtils.applyPaddingIfChanged(container, safeArea.getInsetsPx());
        }
    }

    /**
     * The file name in the app's files of the latest downloaded copy of the page.
     */
    protected abstract String getCachedContentFileName();

    /**
     * The asset path of the page bundled with the app.
     */
    protected abstract String getDefaultContentAssetPath();

    /**
     * The cached file if there is one, else the bundled asset. May call back on any thread.
     */
    protected void fetchHtml(FetchHtmlCompletionHandler completionHandler) {
        String html = null;

        try {
            html = FileUtils.readFileToString(getCachedContentFileName(), this);
        } catch (Throwable t) {
            exceptionHandler.handleException(t);
        }

        if ((html == null) || html.trim().isEmpty()) {
            try {
                html = readAsset(getDefaultContentAssetPath());
            } catch (Throwable t) {
                exceptionHandler.handleException(t);
                html = null;
            }
        }

        completionHandler.onComplete(html != null, html);
    }

    /**
     * The HTML as loaded into the WebView; unchanged here.
     */
    protected String formatHtml(String html) {
        return html;
    }

    /**
     * Base for the page's relative links and images: the app's assets.
     */
    protected String getBaseUrl() {
        return "file:///android_asset/";
    }

    /**
     * The action bar title, or null to leave it.
     */
    protected String getScreenTitle() {
        return null;
    }

    /**
     * Called once the page has loaded.
     */
    protected void onPageFinished(WebView view) {
    }

    /**
     * Opens a link. Returns true when the WebView must not follow it itself.
     */
    protected boolean handleLink(String url) {
        if (url == null) {
            return true;
        }

        // Anchors within the page.
        if (url.startsWith("#") || url.startsWith(getBaseUrl() + "#")) {
            return false;
        }

        String target = url.startsWith("external:") ? url.substring("external:".length()) : url;

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        } catch (Throwable t) {
            logger.warn("No activity for link {}", target);
        }

        return true;
    }

    private void showHtml(boolean ok, String html) {
        if (isFinishing() || (webView == null)) {
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (!ok || (html == null)) {
            html = "<html><body><p>This content could not be loaded. Please try again later.</p></body></html>";
        } else {
            html = formatHtml(html);
        }

        webView.loadDataWithBaseURL(getBaseUrl(), html, "text/html", "UTF-8", null);
    }

    private String readAsset(String path) throws IOException {
        try (InputStream inputStream = getAssets().open(path)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;

            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }

            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
