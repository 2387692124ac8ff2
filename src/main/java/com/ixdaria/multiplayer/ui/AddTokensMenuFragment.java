/*
 * Tokens screen showing how many tokens the user has. The label is refreshed on each resume, from
 * cached token data and from a server request, and on every TokenDataDidUpdateNotification. After
 * the first display following a resume, any change in the count flashes the label from green to
 * white over two seconds. A failed request is tracked as an analytics error event and leaves the
 * label unchanged.
 */
package com.ixdaria.multiplayer.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.widget.TextView;

import com.ixdaria.accountclient.TokenService;
import com.ixdaria.accountclient.model.UserTokenData;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.exception.ExceptionHandler;

import java.util.HashMap;
import java.util.Map;

public class AddTokensMenuFragment extends MultiplayerMenuFragment {

    NotificationCenter notificationCenter;
    TokenService tokenService;
    AppConfig appConfig;
    ExceptionHandler exceptionHandler;
    /**
     * True once the label has been filled since the last resume; only then can a count change
     * flash.
     */
    boolean tokensLoaded;
    /**
     * Last count shown, or -1 after a resume before anything is shown.
     */
    int loadedTokenCount;

    public AddTokensMenuFragment() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "TokenService", "tokenService");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");

        // Uses notificationCenter right after its injection request, so that request must already
        // have filled it. The observer can fire before the view exists, and updateTokens then does
        // nothing.
        this.notificationCenter.addObserver(this, "tokenCountDidUpdate", "TokenDataDidUpdateNotification");

        tokensLoaded = false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.add_tokens_fragment;
    }

    @Override
    public String getTitle() {
        return "Tokens";
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset on every resume, so the first update after returning sets the label without
        // flashing.
        this.loadedTokenCount = -1;
        this.tokensLoaded = false;

        // Cached data is shown at once, and the server reply below can then flash it. For example,
        // a cached 5 followed by a reply of 4 changes the label and flashes it.
        if (this.tokenService.isTokensLoaded()) {
            this.updateTokens(this.tokenService.getServerTokenData());
        }

        this.tokenService.requestTokenData(new TokenService.RequestTokenDataCompletionHandler() {

            @Override
            public void onCompleted(boolean success, UserTokenData tokenData) {

                if (success) {

                    updateTokens(tokenData);
                } else {

                    Map<String, Object> data = new HashMap<>();
                    data.put("ErrorId", "2308tyhsdufgd");

                    analytics.trackEvent("Error", data);
                }
            }
        });
    }

    public void tokenCountDidUpdate(Notification n) {
        this.updateTokens(this.tokenService.getServerTokenData());
    }

    protected void updateTokens(final UserTokenData tokenData) {

        // Without a view nothing changes, including tokensLoaded and loadedTokenCount.
        if (getView() != null) {

            final TextView playerTokensLabel = getView().findViewById(R.id.playerTokensLabel);
            int numTokens = tokenData.getAvailableTokens();

            // 1 gives "only have 1 token", 0 the out-of-tokens text, 2 "only have 2 tokens", and 3
            // or more "You have N tokens". Negative counts fall into the "< 3" branch.
            if (numTokens == 1) {

                playerTokensLabel.setText(AndroidUtils.fromSimpleBoldHtml(String.format("You only have <b>%d</b> token.", numTokens)));

            } else if (numTokens == 0) {
                playerTokensLabel.setText("You're out of tokens. Would you like to buy some?");
            } else if (numTokens < 3) {

                playerTokensLabel.setText(AndroidUtils.fromSimpleBoldHtml(String.format("You only have <b>%d</b> tokens.", numTokens)));

            } else {
                playerTokensLabel.setText(AndroidUtils.fromSimpleBoldHtml(String.format("You have <b>%d</b> tokens.", numTokens)));
            }

            // flash the label when the token count changed since the last update
            if (this.tokensLoaded && this.loadedTokenCount != numTokens) {

                Object[] colors = new Object[] {
                        getResources().getColor(R.color.green),
                        getResources().getColor(R.color.white)
                };

                // ArgbEvaluator blends the two colors, so each animated value is an Integer color
                // that can be cast directly.
                final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colors);
                colorAnimation.setDuration(2000);

                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        playerTokensLabel.setTextColor((int)animator.getAnimatedValue());
                    }

                });
                colorAnimation.start();
            }

            // Recorded after the flash check, so the next update compares against this count.
            this.tokensLoaded = true;
            this.loadedTokenCount = numTokens;
        }
    }

    public void setNotificationCenter(final NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setTokenService(final TokenService tokenService) {
        this.tokenService = tokenService;
    }

    public void setAppConfig(final AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setExceptionHandler(final ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
