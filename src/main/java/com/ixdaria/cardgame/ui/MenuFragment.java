/*
 * Main menu screen that forwards each image button press to the hosting activity and can show an
 * HTML message in a WebView that is created lazily. The host activity must implement
 * MenuFragmentInteractionListener; the cast in onAttach enforces this. On view creation and on
 * every resume, MenuMessageBuilder is asked to download the message HTML. Its callback switches to
 * the UI thread and then shows or hides the message, but only while the fragment still has a view.
 * A failed WebView creation is remembered until onDestroyView, so refreshes do not retry it. A
 * renderer crash destroys the WebView, so the next showMessageView builds a new one.
 */
package com.ixdaria.cardgame.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.MenuMessageBuilder;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.ui.view.GenericWebContentActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.exception.ExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuFragment extends Fragment
{
    // Interfaces
    public static interface MenuFragmentInteractionListener
    {
        /**
         * Each method is called by exactly one menu button wired in onViewCreated.
         */
        void onSinglePlayerButtonPressed();
        void onMultiplayerButtonPressed();
        void onOptionsButtonPressed();
        void onAchievementsButtonPressed();
        void onStatisticsButtonPressed();
        void onHelpButtonPressed();
        void onCompanyInfoButtonPressed();
    }

    private WebView menuMessageWebView;
    /**
     * Set when WebView construction throws; onDestroyView resets it, so a new view hierarchy gets
     * one more attempt.
     */
    private boolean menuMessageWebViewUnavailable;
    private MenuMessageBuilder messageBuilder;
    /**
     * True only between onResume and onPause.
     */
    private boolean active;

    private ExceptionHandler exceptionHandler;
    private Analytics analytics;
    private AppConfig appConfig;

    private static final Logger logger = LoggerFactory.getLogger("MenuFragment");

    private MenuFragmentInteractionListener listener;
    private Intent plusOneIntent;

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static MenuFragment newInstance()
    {
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registers under the name MenuFragment and requests the collaborators that the setters at the
     * end receive.
     */
    public MenuFragment()
    {
        DependencyInjector.registerObject(this, "MenuFragment");

        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

        active = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        active = true;
        // The message is refreshed on every resume so a newly downloaded message can appear or a
        // withdrawn one can disappear.
        refreshMenuMessageView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        active = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((ImageButton)getView().findViewById(R.id.buttonSinglePlayer)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onSinglePlayerButtonPressed();
            }
        });

        ((ImageButton)getView().findViewById(R.id.buttonMultiplayer)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onMultiplayerButtonPressed();
            }
        });

        ((ImageButton)getView().findViewById(R.id.buttonOptions)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onOptionsButtonPressed();
            }
        });

        ((ImageButton)getView().findViewById(R.id.buttonAchievements)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onAchievementsButtonPressed();
            }
        });

        ((ImageButton)getView().findViewById(R.id.buttonStats)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onStatisticsButtonPressed();
            }
        });

        ((ImageButton)getView().findViewById(R.id.buttonHelp)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onHelpButtonPressed();
            }
        });

        ((ImageButton)getView().findViewById(R.id.buttonAstarBanner)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onCompanyInfoButtonPressed();
            }
        });

        // Triggers a download as soon as the buttons exist. Its result is applied only if getView
        // is still non-null when the callback runs.
        refreshMenuMessageView();

        ((ImageButton)getView().findViewById(R.id.menuMessageWebViewCloseButton)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The close button hides the container and also calls ignoreCurrentMessage on the
                // builder.
                dismissMessageView();
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // The WebView is detached from its parent before destroy. Clearing the field lets
        // ensureMessageWebView build a fresh one for the next view.
        if (menuMessageWebView != null)
        {
            if (menuMessageWebView.getParent() instanceof ViewGroup)
            {
                ((ViewGroup)menuMessageWebView.getParent()).removeView(menuMessageWebView);
            }

            menuMessageWebView.destroy();
            menuMessageWebView = null;
        }

        menuMessageWebViewUnavailable = false;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // If the host activity does not implement the interface, the cast fails and is
            // rethrown with a message that names the activity.
            listener = (MenuFragmentInteractionListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement MenuFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    public void refreshMenuMessageView()
    {
        // The builder and its callback are created once per fragment instance and reused by every
        // later refresh.
        if (messageBuilder == null)
        {
            messageBuilder = new MenuMessageBuilder(new MenuMessageBuilder.MenuMessageHtmlDownloadListener()
            {
                @Override
                public void onHtmlDownloaded(boolean shouldShowMessage, String html)
                {
                    Activity activity = getActivity();
                    if (activity != null)
                    {
                        // View changes are posted to the UI thread because views must be touched
                        // there. The getView check skips results that arrive after onDestroyView.
                        activity.runOnUiThread(() -> {
                            if (getView() != null)
                            {
                                if (shouldShowMessage)
                                {
                                    showMessageView(html);
                                }
                                else
                                {
                                    dismissMessageView();
                                }
                            }
                        });
                    }
                }
            });
        }

        messageBuilder.downloadMenuMessageHtml();
    }

    public void dismissMessageView()
    {
        // Assumes the fragment still has a view. It hides the whole message container, not just
        // the WebView.
        getView().findViewById(R.id.menuMessageContainer).setVisibility(View.GONE);
        messageBuilder.ignoreCurrentMessage();
    }

    public void showMessageView(String html)
    {
        WebView webView = ensureMessageWebView();
        // A null here means creation failed earlier or there is no view, so the message is skipped
        // and the container's visibility is left as it was.
        if (webView == null)
        {
            return;
        }

        getView().findViewById(R.id.menuMessageContainer).setVisibility(View.VISIBLE);

        // The HTML is loaded as UTF-8 with an empty base URL, and every link click is routed
        // through shouldOverrideUrlLoading.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Checks in order: returns the cached WebView, then returns null if creation failed before or
     * there is no root view, and otherwise builds, configures and attaches a new one.
     */
    private WebView ensureMessageWebView()
    {
        if (menuMessageWebView != null)
        {
            return menuMessageWebView;
        }

        if (menuMessageWebViewUnavailable)
        {
            return null;
        }

        View rootView = getView();
        if (rootView == null)
        {
            return null;
        }

        try
        {
            WebView webView = new WebView(rootView.getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // A URL of the form external:X passes X to an ACTION_VIEW intent, so another
                    // app handles it.
                    if (url != null && url.startsWith("external:"))
                    {
                        String externalUrl = url.substring("external:".length());
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl)));
                        return true;
                    }

                    // Any other URL opens inside the app in GenericWebContentActivity, with the
                    // same URL passed as both content and base. Returning true stops the WebView
                    // from loading it itself.
                    Intent i = new Intent(getActivity(), GenericWebContentActivity.class);
                    i.putExtra("EXTRAS_CONTENT_URL", url);
                    i.putExtra("EXTRAS_BASEURL", url);
                    startActivity(i);

                    return true;
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
                {
                    // Only this fragment's WebView is handled. Returning true tells the WebView
                    // system that the app dealt with the renderer loss, so the app process is not
                    // terminated. Returning false leaves other WebViews to the default handling.
                    if (view == webView)
                    {
                        AndroidUtils.trackAnalyticsForOnRenderProcessGone("MenuMessage", detail);
                        if (webView.getParent() instanceof ViewGroup)
                        {
                            ((ViewGroup)webView.getParent()).removeView(webView);
                        }

                        webView.destroy();
                        // The field is cleared only if it still points at the crashed view, so a
                        // newer WebView is kept.
                        if (menuMessageWebView == webView)
                        {
                            menuMessageWebView = null;
                        }
                        return true;
                    }

                    return false;
                }
            });

            FrameLayout container = (FrameLayout)rootView.findViewById(R.id.menuMessageWebViewContainer);
            // The WebView fills menuMessageWebViewContainer.
            container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            menuMessageWebView = webView;
            return menuMessageWebView;
        }
        catch (Throwable t)
        {
            // Any Throwable, including errors raised while constructing the WebView, marks it
            // unavailable. The failure is reported only through the handler and analytics that
            // were injected.
            menuMessageWebViewUnavailable = true;
            if (exceptionHandler != null)
            {
                exceptionHandler.handleException(t);
            }

            if (analytics != null)
            {
                analytics.trackError("MenuFragment/MessageWebViewUnavailable");
            }

            return null;
        }
    }

    /**
     * Shows a simple dialog whose OK button has no action besides the dialog's default dismissal.
     */
    public void showAlert(String title, String msg)
    {
        AlertDialog ad;
        ad = new AlertDialog.Builder(this.getActivity()).create();
        ad.setTitle(title);
        ad.setMessage(msg);
        ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.show();
    }

    /**
     * These setters match the field names passed to requestInjection in the constructor.
     */
    public void setAnalytics(Analytics analytics)
    {
        this.analytics = analytics;
    }

    public void setExceptionHandler(ExceptionHandler handler)
    {
        this.exceptionHandler = handler;
    }

    public void setAppConfig(AppConfig appConfig)
    {
        this.appConfig = appConfig;
    }
}
