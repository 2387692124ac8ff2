/*
 * Asks the user to rate the app on a four-step scale and acts on the answer. The constructor
 * registers default texts under the UserSatisfactionSurvey config key and wires the buttons to
 * rated with the values 4 down to 1. show copies the config values into fields before the dialog
 * appears. rated stores the rating and a history keyed by app version and sends analytics. It then
 * starts the in-app store review, thanks the user, or asks for emailed feedback, and closes the
 * dialog. Cancelling the dialog counts as declining to rate.
 */
package com.ixdaria.cardgame.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.MapMergers;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.util.Appirater;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.janoside.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSatisfactionDialog extends GameDialog {

    /**
     * Holds the latest rating; rated reads it as the previous value, and treats 0 or less as no
     * earlier rating.
     */
    private static final String UserSatisfactionRatingKey = "UserSatisfaction.Value";
    /**
     * Map from app version string to the rating given under that version; a later rating in the
     * same version replaces the earlier one.
     */
    private static final String UserSatisfactionHistoryKey = "UserSatisfaction.History";

    private Analytics analytics;
    private AppConfig appConfig;
    private AppKeyValueStore appKeyValueStore;
    private TextView titleTextView;
    private GameButton loveItButton;
    private GameButton likeItButton;
    private GameButton itsOkayButton;
    private GameButton hateItButton;

    /**
     * Lowest rating that leads to a store review request. It is 4 unless config changes it, so
     * only Love it qualifies by default.
     */
    private int appStoreRatingRequestMinValue;
    private String appStoreRatingRequestMessage;
    private String feedbackLabelText;
    private String feedbackRequestMessage;
    private String feedbackThankYouMessage;
    private Map improvementSuggestions;
    private List<String> improvementSuggestionsShuffledKeys;

    private Activity activity;

    public UserSatisfactionDialog(Activity context) {
        super(context);
        activity = context;
        // Fields are injected by global id. appConfig is used a few lines below, so it must be set
        // by the time these calls return.
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");

        // default config values
        {
            // Button titles are keyed by the Integer ratings that the click listeners pass to
            // rated, and show replaces $APP_NAME in the title.
            Map defaults = new HashMap() {{
                put("Title", "What do you think of $APP_NAME?");
                put("ButtonTitles", new HashMap() {{
                    put(4, "Love it!");
                    put(3, "Like it");
                    put(2, "It's okay");
                    put(1, "Hate it!");
                }});
                put("AppStoreRatingRequestMinValue", 4);
                put("AppStoreRatingRequestMessage", "We're happy you're enjoying our game!\n\n5-star reviews encourage us to keep improving - will you please add one?");
                put("FeedbackLabelText", "We're always trying to improve.\nWhat would make you happier?");
                put("FeedbackRequestMessage", "We'd love to know how we can improve. Will you please send us some quick feedback?");
                put("FeedbackThankYouMessage", "We're always trying to improve. Thanks for your feedback!");
                put("FeedbackFormUrl", "https://config.example/server-configs/production/Content/UserSatisfactionSurvey/Content.html");
            }};

            appConfig.registerDefaultValue("UserSatisfactionSurvey", defaults);
        }
        // Set here as well, because show reads config only when the survey key exists.
        appStoreRatingRequestMinValue = 4;

        setContentView(R.layout.user_satisfaction_dialog);

        titleTextView = findViewById(R.id.textViewTitle);

        loveItButton = findViewById(R.id.buttonLoveIt);
        loveItButton.setOnClickListener(v -> rated(4));
        likeItButton = findViewById(R.id.buttonLikeIt);
        likeItButton.setOnClickListener(v -> rated(3));
        itsOkayButton = findViewById(R.id.buttonItsOkay);
        itsOkayButton.setOnClickListener(v -> rated(2));
        hateItButton = findViewById(R.id.buttonHateIt);
        hateItButton.setOnClickListener(v -> rated(1));
        // Only a back press or an outside touch triggers this. rated closes the dialog with
        // dismiss, which does not fire the cancel listener.
        setOnCancelListener(dialog -> { Appirater.declineToRate(); });
    }

    @Override
    public void show() {
        if (appConfig.hasKey("UserSatisfactionSurvey")) {
            Map content = appConfig.getMap("UserSatisfactionSurvey", MapMergers.AllInclusiveMapMerger);
            // Each key is applied only if the returned map has it. A missing key keeps the field's
            // previous value: null for the texts and 4 for the threshold.
            if (content.containsKey("Title")) {
                String title = content.get("Title").toString();
                title = StringUtil.replaceAllSafely(title, "$APP_NAME", getContext().getString(R.string.app_name));
                titleTextView.setText(title);
            }

            if (content.containsKey("ButtonTitles")) {
                Map titles = (Map) content.get("ButtonTitles");

                // Looks titles up by the Integer keys 4 to 1, as in the defaults; a title map
                // keyed any other way gives null text.
                loveItButton.setText((String) titles.get(4));
                likeItButton.setText((String) titles.get(3));
                itsOkayButton.setText((String) titles.get(2));
                hateItButton.setText((String) titles.get(1));
            }

            if (content.containsKey("AppStoreRatingRequestMinValue")) {
                // The config value must be an Integer, since the cast unboxes it.
                appStoreRatingRequestMinValue = (int) content.get("AppStoreRatingRequestMinValue");
            }

            if (content.containsKey("AppStoreRatingRequestMinValue")) {
                appStoreRatingRequestMinValue = (int) content.get("AppStoreRatingRequestMinValue");
            }

            if (content.containsKey("AppStoreRatingRequestMessage")) {
                appStoreRatingRequestMessage = (String) content.get("AppStoreRatingRequestMessage");
            }

            if (content.containsKey("FeedbackLabelText")) {
                feedbackLabelText = (String) content.get("FeedbackLabelText");
            }

            if (content.containsKey("FeedbackRequestMessage")) {
                feedbackRequestMessage = (String) content.get("FeedbackRequestMessage");
            }

            if (content.containsKey("FeedbackThankYouMessage")) {
                feedbackThankYouMessage = (String) content.get("FeedbackThankYouMessage");
            }

            if (content.containsKey("ImprovementSuggestions")) {
                improvementSuggestions = (Map) content.get("ImprovementSuggestions");
                // Keys are copied into a list and shuffled, so their order can change each time
                // the dialog is shown.
                improvementSuggestionsShuffledKeys = new ArrayList<>(improvementSuggestions.keySet());
                Collections.shuffle(improvementSuggestionsShuffledKeys);
            }
        }

        // Shown only after the fields are filled, so the dialog appears with the configured texts.
        super.show();
    }

    private void rated(int value) {
        // The previous rating is read before it is overwritten, for the comparison below.
        int oldValue = appKeyValueStore.getInt(UserSatisfactionRatingKey);
        appKeyValueStore.setInt(UserSatisfactionRatingKey, value);

        Map history = (Map) appKeyValueStore.getObject(UserSatisfactionHistoryKey);
        if (history == null) {
            history = new HashMap();
        }
        // Keyed by the current app version.
        history.put(AndroidUtils.getAppVersion().toString(), value);
        appKeyValueStore.setObject(UserSatisfactionHistoryKey, history);

        analytics.trackEvent("UserSatisfaction/Rated", new HashMap<String, Object>() {{
            put("Rating", Integer.toString(value));
            put("OldRating", Integer.toString(oldValue));
        }});

        AppsFlyerAnalytics.trackEvent("af_rate", new HashMap<String, Object>() {{
            put("af_rating_value", value);
        }});

        // a rating that got worse than the previous one doesn't lead to a store review request
        boolean canAskForAppStoreRating = true;
        // Comparison happens only when an earlier rating exists. E.g. old 3 and new 4 logs
        // RatingImproved with Change 1; old 4 and new 2 logs RatingWorsened with Change -2 and
        // blocks the store request.
        if (oldValue > 0) {
            if (oldValue < value) {
                analytics.trackEvent("UserSatisfaction/RatingImproved", new HashMap<String, Object>() {{
                    put("Rating", Integer.toString(value));
                    put("OldRating", Integer.toString(oldValue));
                    put("Change", Integer.toString(value - oldValue));
                }});
            } else if (value < oldValue) {
                canAskForAppStoreRating = false;

                analytics.trackEvent("UserSatisfaction/RatingWorsened", new HashMap<String, Object>() {{
                    put("Rating", Integer.toString(value));
                    put("OldRating", Integer.toString(oldValue));
                    put("Change", Integer.toString(value - oldValue));
                }});
            } else {
                analytics.trackEvent("UserSatisfaction/RatingStayedTheSame", new HashMap<String, Object>() {{
                    put("Rating", Integer.toString(value));
                }});
            }
        }

        // E.g. with threshold 3, old 4 and new 3, the rating qualifies but got worse, so the user
        // is thanked instead of sent to the store. Any rating below the threshold declines further
        // rating prompts and asks for feedback.
        if (value >= appStoreRatingRequestMinValue) {
            if (canAskForAppStoreRating) {
                askForAppStoreRating();
            } else {
                thankUserForTheirFeedback();

                Appirater.declineToRate();
            }
        } else {
            Appirater.declineToRate();

            askForFeedback();
        }

        // The dialog closes right away; the follow-up alert or review flow has already been
        // started on its own.
        dismiss();
    }

    private void askForAppStoreRating() {
        // Marked as rated before the review flow starts, so it counts even if the flow fails or
        // shows nothing.
        Appirater.appWasRated();

        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // When the review request fails, nothing is shown and no event is logged.
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();

                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The flow has finished.
                            analytics.trackEvent("UserSatisfaction/InAppReviewFlowCompleted", null);
                        }
                    });
                }
            }
        });
    }

    private void thankUserForTheirFeedback() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        AlertDialog dialog = alertBuilder.create();
        dialog.setTitle("Thank You!");
        // Shows the configured thank-you text; its OK button only closes the alert.
        dialog.setMessage(feedbackThankYouMessage);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
            }
        });
        dialog.show();
    }

    private void askForFeedback() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        AlertDialog dialog = alertBuilder.create();
        dialog.setMessage(feedbackRequestMessage);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                // OK opens the solicited-feedback email, while Not Now only closes the alert.
                EmailDispatcher emailDispatcher = EmailDispatcher.solicitedFeedbackEmailDispatcher();
                emailDispatcher.showFromContext(getContext());
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
            }
        });
        dialog.show();
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }
}
