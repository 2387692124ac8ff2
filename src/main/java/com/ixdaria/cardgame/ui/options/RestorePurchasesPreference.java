/*
 * Shows the current Remove Ads status and a Restore Purchases button inside a preference screen.
 * The status text is rebuilt on attach, on each bind, when the ads-deactivated notification
 * arrives, and after a restore finds a Remove Ads transaction. Before the first bind there is no
 * holder, so the text is computed but not shown. The button asks the subscription manager to
 * restore purchases and passes each returned transaction to the ad helper. When nothing matches,
 * or the restore fails, it answers with an alert, which needs setActivity to have been called with
 * a live activity.
 */
package com.ixdaria.cardgame.ui.options;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.models.Transaction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestorePurchasesPreference extends Preference {

    private Analytics analytics;
    private SubscriptionManager subscriptionManager;
    private AdHelper adHelper;
    private NotificationCenter notificationCenter;

    private Activity activity;

    protected PreferenceViewHolder holder;

    public RestorePurchasesPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDependencyInjection();
    }

    public RestorePurchasesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDependencyInjection();
    }

    public RestorePurchasesPreference(Context context) {
        super(context);
        setupDependencyInjection();
    }

    private void setupDependencyInjection() {
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, SubscriptionManager.class);

        // Registered by method name, so this string must stay in step with adsWereRemoved.
        notificationCenter.addObserver(this, "adsWereRemoved", "AdsWereDeactivated");
    }

    @Override
    public void onAttached() {
        super.onAttached();
        refreshRemoveAdsStatus();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        this.holder = holder;
        // The bound layout must contain this button; if it is absent, findViewById yields null and
        // the next line throws.
        Button button = (Button) holder.findViewById(R.id.buttonRestorePurchases);
        button.setOnClickListener(view -> onRestorePurchasesButtonClicked());

        refreshRemoveAdsStatus();
    }

    private void refreshRemoveAdsStatus() {
        String statusString;
        // The pattern is given without a locale, so month names follow the device's default
        // locale.
        DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

        // Checked in priority order: a permanent removal wins over a temporary one, and an expired
        // temporary removal is only reported when neither is active.
        if (adHelper.isPermanentRemoveAdsActive()) {
            statusString = "Ads have been removed!";
        } else if (adHelper.isTemporaryRemoveAdsActive()) {
            statusString = String.format("Ads have been removed until %s.", dateFormat.format(adHelper.getTemporaryRemoveAdsEndDate()));
        } else {
            statusString = "";

            Date endDate = adHelper.getExpiredTemporaryRemoveAdsEndDate();
            if (endDate != null) {
                // The expiry is shown only if it falls within the last 30 days. 30L keeps the
                // product, 2,592,000,000 ms, in long arithmetic, since it exceeds the int maximum
                // of 2,147,483,647. For example, an end date 10 days ago is shown, while one 40
                // days ago leaves the text empty.
                if (endDate.getTime() > (new Date()).getTime() - (30L * 24 * 60 * 60 * 1000)) {
                    statusString = String.format("Remove Ads expired on %s.", dateFormat.format(endDate));
                }
            }
        }

        // An empty status string still overwrites any earlier text on the label.
        if (holder != null) {
            TextView label = (TextView) holder.findViewById(R.id.textViewRemoveAdsStatus);
            if (label != null)
                label.setText(statusString);
        }
    }

    private void onRestorePurchasesButtonClicked() {

        subscriptionManager.restorePurchases(new SubscriptionManager.RestorePurchaseResponseHandler() {
            @Override
            public void onComplete(List<Transaction> transactions) {
                // See if any of the transactions is a Remove Ad subscription. If so, process that
                // accordingly. If none are found, but we are not ads-removed, then show an alert that
                // no previous purchases were found. Otherwise, just show an alert that there were no
                // other purchases found.
                boolean foundRemoveAdsTransaction = false;

                // There is no early break: every transaction is passed to
                // checkTransactionForRemoveAds, even after one matches, so that call runs for all
                // of them. An empty list falls through to the not-found alert.
                for (Transaction transaction : transactions) {
                    if (adHelper.checkTransactionForRemoveAds(transaction)) {
                        foundRemoveAdsTransaction = true;
                    }
                }

                if (foundRemoveAdsTransaction) {
                    // Refresh our status to indicate that we have had ads removed.
                    refreshRemoveAdsStatus();
                    return;
                }

                // Otherwise, show alert that we didn't find anything. We use a more generic message
                // if we are ads-removed; otherwise, one that indicates no purchases to restore.
                if ((activity != null) && !activity.isFinishing()) {
                    String message = "No other purchases were found to restore.";
                    // While ads are still showing, nothing has been restored at all, so the
                    // message says no previous purchases. Otherwise ads are already removed and
                    // only other purchases are missing.
                    if (adHelper.isAdvertisingActive()) {
                        message = "No previous purchases were found to restore.";
                    }

                    AlertDialog alert = new AlertDialog.Builder(activity).create();
                    alert.setTitle("No Purchases Found");
                    alert.setMessage(message);
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int id) {
                            // Do nothing
                        }
                    });
                    alert.show();
                }
            }

            @Override
            public void onError(PurchasesError error) {
                // The numeric error code becomes a string for the analytics parameter; the user
                // sees only a generic message.
                showRestorePurchasesError(Integer.toString(error.getCode().getCode()));
            }
        });
    }

    private void showRestorePurchasesError(String errorCode) {
        if ((activity != null) && !activity.isFinishing()) {
            AlertDialog alert = new AlertDialog.Builder(activity).create();
            alert.setTitle("Restore Purchases Error");
            alert.setMessage("Sorry, there was an error. Please try again later.");
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing
                }
            });
            alert.show();
        }

        // The analytics event is recorded even when no dialog can be shown.
        Map<String, Object> params = new HashMap<>();
        params.put("ErrorType", errorCode);
        analytics.trackEvent("RestorePurchasesError", params);
    }

        public void adsWereRemoved(Notification notification) {
            // With no live activity, the status is not refreshed and an analytics error is
            // recorded instead.
            if ((activity == null) || activity.isFinishing()) {
                analytics.trackError("RemoveAds/SuccessfulPurchaseResponseTookTooLong");
                return;
            }
            refreshRemoveAdsStatus();
        }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    public void setAdHelper(AdHelper adHelper) {
        this.adHelper = adHelper;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }
}
