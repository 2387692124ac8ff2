/*
 * Builds a support or feedback email with two diagnostic attachments and hands it to whatever
 * installed app can send it. A static factory reads the recipient and body text from app config,
 * after registering default values, and constructs a dispatcher whose collaborators are requested
 * from the dependency injector. showFromContext gathers app, device and user identifiers in two
 * forms: a template-filled text that wraps the full debug dump, and nested JSON. It writes each
 * form to a file in the cache directory. It then launches a multi-attachment send intent whose
 * URIs point at those files through the cached file provider.
 */
package com.ixdaria.cardgame.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.contentprovider.CachedFileProvider;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.exception.ExceptionHandler;
import com.janoside.json.JsonObject;
import com.janoside.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class EmailDispatcher {

    /**
     * Subject, body and recipient are fixed at construction and passed unchanged to the intent on
     * each call to showFromContext.
     */
    private String subject;
    private String messageBody;
    private String recipient;

    /**
     * These are filled in after construction through the setters below. showFromContext,
     * createBasicInfoJson and generateDebugText dereference keyValueStore, subscriptionManager,
     * debugDataHelper and exceptionHandler, so injection must have happened before any of them
     * runs.
     */
    private DebugDataHelper debugDataHelper;
    private Analytics analytics;
    private ExceptionHandler exceptionHandler;
    private AppKeyValueStore keyValueStore;
    private SubscriptionManager subscriptionManager;
    private AppConfig appConfig;

    public EmailDispatcher(String subject, String messageBody, String recipient) {

        this.subject = subject;
        this.messageBody = messageBody;
        this.recipient = recipient;

        // Each request names a registered global object and the property on this instance to
        // receive it, and the property names match the setters at the end of the class.
        // DebugDataHelper is requested by class rather than by id.
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, DebugDataHelper.class);
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "SubscriptionManager", "subscriptionManager");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
    }

    /**
     * Config keys come in three pairs of recipient address and message body: solicited feedback,
     * unsolicited feedback and support.
     */
    private static final String SolicitedFeedbackEmailAddressKey = "SolicitedFeedbackEmailAddress";
    private static final String UnsolicitedFeedbackEmailAddressKey = "UnsolicitedFeedbackEmailAddress";
    private static final String SupportEmailAddressKey = "SupportEmailAddress";
    private static final String SolicitedFeedbackMessageTextKey = "SolicitedFeedbackMessageText";
    private static final String UnsolicitedFeedbackMessageTextKey = "UnsolicitedFeedbackMessageText";
    private static final String SupportMessageTextKey = "SupportMessageText";

    /**
     * Looks up the shared AppConfig by global id and registers a default for all six keys before
     * any factory reads them; the three message-body keys default to empty text. Every factory
     * calls this, so the same registrations repeat on each call.
     */
    private static AppConfig registerDefaults() {

        AppConfig appConfig = (AppConfig) DependencyInjector.getObjectWithGlobalId("AppConfig");

        appConfig.registerDefaultValue(SolicitedFeedbackEmailAddressKey, "feedback@mail.example");
        appConfig.registerDefaultValue(UnsolicitedFeedbackEmailAddressKey, "support@mail.example");
        appConfig.registerDefaultValue(SupportEmailAddressKey, "support@mail.example");

        appConfig.registerDefaultValue(SolicitedFeedbackMessageTextKey, "");
        appConfig.registerDefaultValue(UnsolicitedFeedbackMessageTextKey, "");
        appConfig.registerDefaultValue(SupportMessageTextKey, "");

        return appConfig;
    }

    /**
     * Writes both attachment files first, then starts the send activity. Any failure along the
     * way, such as an IOException while writing or no activity able to handle the intent, goes to
     * exceptionHandler, and no activity is started.
     */
    public void showFromContext(Context context) {

        try {

            List<String> attachmentFilenames = new ArrayList<>();

            // The same name is used both as the cache file name and as the last segment of its
            // content URI, which keeps the two in step.
            String prettyDebugDataFilename = "debugInfo.txt";

            String prettyDebugData = generatePrettyDebugText();
            createCachedDebugText(context, prettyDebugDataFilename, prettyDebugData);

            attachmentFilenames.add(prettyDebugDataFilename);


            String basicInfoFilename = "basicInfo.txt";

            JsonObject basicInfo = createBasicInfoJson();
            // Serialized with four-space indentation, while the pretty debug text uses two.
            createCachedDebugText(context, basicInfoFilename, basicInfo.toString(4));

            attachmentFilenames.add(basicInfoFilename);


            // getSendEmailIntent turns each name into a content URI under the cached file
            // provider's authority, so the names must match the files just written to the cache
            // directory.
            Intent sendEmailIntent = getSendEmailIntent(context, recipient, subject, messageBody, attachmentFilenames);

            context.startActivity(sendEmailIntent);

        } catch (Throwable e) {

            exceptionHandler.handleException(e);
        }
    }

    /**
     * Parses the flat text from generateDebugText into a JsonObject only to serialize it again
     * with two-space indentation.
     */
    public String generatePrettyDebugText() {

        JsonObject json = new JsonObject(generateDebugText());

        return json.toString(2);
    }

    /**
     * Gathers the same identifiers as generateDebugText, grouped into App, Device and User objects
     * plus the platform's general device info, but without the full debug dump. Stored values that
     * are missing become empty strings, so every key is present.
     */
    public JsonObject createBasicInfoJson() {

        int multiplayerUserId = keyValueStore.getInt("UserID");

        // Only positive stored IDs count. For example, a stored 0 yields "" and a stored 1234
        // yields "1234".
        String multiplayerUserIdString = multiplayerUserId > 0 ? Integer.toString(multiplayerUserId) : "";

        String crashlyticsUserIdString = keyValueStore.getString("FirebaseCrashlyticsUserIdKey");

        if (crashlyticsUserIdString == null) {

            crashlyticsUserIdString = "";
        }

        String ironSourceUserIdString = keyValueStore.getString("IronSourceUserId");

        if (ironSourceUserIdString == null) {

            ironSourceUserIdString = "";
        }

        // A null mediation provider for the current session is reported as empty text, like the
        // missing IDs above.
        String mediationProvider = AdManagementUtil.getSharedInstance().getCurrentSessionMediationProvider();

        if (mediationProvider == null) {

            mediationProvider = "";
        }

        JsonObject appInfoJson = new JsonObject();
        appInfoJson.put("Platform", "android");
        appInfoJson.put("GroupName", AndroidUtils.getAppGroupName());
        appInfoJson.put("Name", AndroidUtils.getAppName());
        appInfoJson.put("UniqueID", AndroidUtils.getAppUniqueId());
        // Debug builds append " (debug)" to the version text.
        appInfoJson.put("Version", AndroidUtils.getAppVersion().toString() + (AndroidUtils.isDebugBuild() ? " (debug)" : ""));

        JsonObject deviceInfoJson = new JsonObject();
        deviceInfoJson.put("AndroidType", AndroidUtils.getDeviceType());
        deviceInfoJson.put("UniqueID", AndroidUtils.getDeviceUuid());
        deviceInfoJson.put("OSVersion", Build.VERSION.RELEASE);

        JsonObject userInfoJson = new JsonObject();
        userInfoJson.put("MultiplayerUserId", multiplayerUserIdString);
        userInfoJson.put("CrashlyticsUserId", crashlyticsUserIdString);
        userInfoJson.put("RevenueCatUserId", subscriptionManager.getAppUserId());
        userInfoJson.put("IronSourceUserId", ironSourceUserIdString);
        userInfoJson.put("MediationProvider", mediationProvider);

        JsonObject returnJson = new JsonObject();
        returnJson.put("App", appInfoJson);
        returnJson.put("Device", deviceInfoJson);
        returnJson.put("User", userInfoJson);
        returnJson.put("General", AndroidUtils.getDeviceInfo());

        return returnJson;
    }

    /**
     * Fills a single-quoted template by replacing tokens one after another, then splices in the
     * full debug data as serialized JSON. generatePrettyDebugText parses the result.
     */
    public String generateDebugText() {

        // Every token is quoted except $DEBUG_DATA, so the JSON substituted for it nests as an
        // object rather than a string.
        String debugDataTemplate = "{'AppPlatform': '$APP_PLATFORM', 'AppName': '$APP_NAME', 'AppGroupName': '$APP_GROUP_NAME', 'AppUniqueID': '$APP_UNIQUE_ID', 'AppVersion': '$APP_VERSION', " +
                "'AndroidDeviceType': '$DEVICE_TYPE', 'AndroidDeviceUniqueID': '$DEVICE_UNIQUE_ID', " +
                "'OSVersion': '$OS_VERSION', " +
                "'DebugData': $DEBUG_DATA, " +
                "'MultiplayerUserID': '$MULTIPLAYER_USER_ID', " +
                "'AdQualityId': '$AD_QUALITY_USER_ID', " +
                "'CrashlyticsUserID': '$CRASHLYTICS_USER_ID', " +
                "'RevenueCatUserID': '$REVENUE_CAT_USER_ID', " +
                "'IronSourceUserID': '$IRON_SOURCE_USER_ID', " +
                "'MediationProvider': '$MEDIATION_PROVIDER'" +
                "}";

        String versionString = AndroidUtils.getAppVersion().toString();

        if (AndroidUtils.isDebugBuild()) {

            versionString += " (debug)";
        }

        // Same rule as createBasicInfoJson: only positive IDs are written, and anything else
        // becomes empty.
        int multiplayerUserId = keyValueStore.getInt("UserID");

        String multiplayerUserIdString = multiplayerUserId > 0 ? Integer.toString(multiplayerUserId) : "";

        String crashlyticsUserIdString = keyValueStore.getString("FirebaseCrashlyticsUserIdKey");

        if (crashlyticsUserIdString == null) {

            crashlyticsUserIdString = "";
        }

        String ironSourceUserIdString = keyValueStore.getString("IronSourceUserId");

        if (ironSourceUserIdString == null) {

            ironSourceUserIdString = "";
        }

        String mediationProvider = AdManagementUtil.getSharedInstance().getCurrentSessionMediationProvider();

        if (mediationProvider == null) {

            mediationProvider = "";
        }

        String debugData = StringUtil.replaceAllSafely(debugDataTemplate, "$APP_PLATFORM", "android");
        debugData = StringUtil.replaceAllSafely(debugData, "$APP_GROUP_NAME", AndroidUtils.getAppGroupName());
        debugData = StringUtil.replaceAllSafely(debugData, "$APP_UNIQUE_ID", AndroidUtils.getAppUniqueId());
        // Replacements run in sequence, so a token that is a prefix of a longer one must come
        // after it. $APP_VERSION_CODE is handled before $APP_VERSION; otherwise replacing
        // $APP_VERSION first would leave "_CODE" behind.
        debugData = StringUtil.replaceAllSafely(debugData, "$APP_VERSION_CODE", Integer.toString(AndroidUtils.getAppVersionCode()));
        debugData = StringUtil.replaceAllSafely(debugData, "$APP_VERSION", versionString);
        debugData = StringUtil.replaceAllSafely(debugData, "$APP_NAME", AndroidUtils.getAppName());
        debugData = StringUtil.replaceAllSafely(debugData, "$DEVICE_UNIQUE_ID", AndroidUtils.getDeviceUuid());
        debugData = StringUtil.replaceAllSafely(debugData, "$DEVICE_TYPE", AndroidUtils.getDeviceType());
        debugData = StringUtil.replaceAllSafely(debugData, "$OS_VERSION", Build.VERSION.RELEASE);
        debugData = StringUtil.replaceAllSafely(debugData, "$MULTIPLAYER_USER_ID", multiplayerUserIdString);
        // The ad quality field carries the device UUID, the same value substituted for
        // $DEVICE_UNIQUE_ID.
        debugData = StringUtil.replaceAllSafely(debugData, "$AD_QUALITY_USER_ID", AndroidUtils.getDeviceUuid());
        debugData = StringUtil.replaceAllSafely(debugData, "$CRASHLYTICS_USER_ID", crashlyticsUserIdString);
        debugData = StringUtil.replaceAllSafely(debugData, "$REVENUE_CAT_USER_ID", subscriptionManager.getAppUserId());
        debugData = StringUtil.replaceAllSafely(debugData, "$IRON_SOURCE_USER_ID", ironSourceUserIdString);
        debugData = StringUtil.replaceAllSafely(debugData, "$MEDIATION_PROVIDER", mediationProvider);

        // Fetching the full debug data has its own try block, so a failure there is reported while
        // the identifier fields filled above are still returned. In that case the $DEBUG_DATA
        // token stays in the text.
        try {

            JsonObject fullDebugDataJson = debugDataHelper.getAllDebugData();

            // Plain String.replace substitutes every literal occurrence of the token.
            debugData = debugData.replace("$DEBUG_DATA", fullDebugDataJson.toString());

        } catch (Throwable e) {

            exceptionHandler.handleException(e);
        }

        return debugData;
    }

    /**
     * Assembles an ACTION_SEND_MULTIPLE intent with the recipient, subject, body and one content
     * URI per attachment name.
     */
    private static Intent getSendEmailIntent(Context context, String recipient, String subject, String messageBody, List<String> attachmentFilenames) {

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { recipient });

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);

        List<Uri> attachmentUris = new ArrayList<>(1);

        for (String attachmentFilename : attachmentFilenames) {

            attachmentUris.add(Uri.parse("content://" + CachedFileProvider.getAuthority(context) + "/" + attachmentFilename));
        }

        // The cast holds because attachmentUris is created as an ArrayList above. A list under
        // EXTRA_STREAM is the multi-attachment form that ACTION_SEND_MULTIPLE carries.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) attachmentUris);
        // No MIME type is set while the selector is in place; a type is given only in the fallback
        // branch.
        emailIntent.setType(null);

        // Prefer apps that handle mailto links; if none resolves, fall back to any app accepting rfc5322 messages.
        String uriText = "mailto:?to=some@email.com";

        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        selectorIntent.setData(Uri.parse(uriText));
        emailIntent.setSelector(selectorIntent);

        // resolveActivity returns null when no installed app matches the mailto selector, and that
        // triggers the fallback.
        if (emailIntent.resolveActivity(context.getPackageManager()) == null) {

            emailIntent.setSelector(null);
            emailIntent.setType("message/rfc5322");
        }

        return emailIntent;
    }

    /**
     * Writes the text plus a line separator as UTF-8 into the app cache directory.
     * FileOutputStream truncates an existing file of the same name, and createNewFile just returns
     * false when the file already exists, so repeated sends overwrite earlier files.
     */
    private static void createCachedDebugText(Context context, String filename, String debugText) throws IOException {

        File debugDataFile = new File(context.getCacheDir() + File.separator + filename);
        debugDataFile.createNewFile();
        debugDataFile.setReadable(true, false);
        FileOutputStream debugDataFileOutputStream = new FileOutputStream(debugDataFile);
        OutputStreamWriter debugDataFileWriter = new OutputStreamWriter(debugDataFileOutputStream, "UTF8");
        PrintWriter debugDataPrinter = new PrintWriter(debugDataFileWriter);

        debugDataPrinter.println(debugText);

        debugDataPrinter.flush();
        // Closing the PrintWriter also closes the wrapped writer and file stream.
        debugDataPrinter.close();
    }

    /**
     * Factory for unsolicited feedback. The subject reads "Feedback for <app name> Android,
     * v<version>", and the recipient and body come from the unsolicited keys.
     */
    public static EmailDispatcher feedbackEmailDispatcher() {

        AppConfig appConfig = registerDefaults();

        String subject = "Feedback for " + AndroidUtils.getAppName() + " Android, v" + AndroidUtils.getAppVersion();
        String recipient = appConfig.getString(UnsolicitedFeedbackEmailAddressKey);
        String messageBody = appConfig.getString(UnsolicitedFeedbackMessageTextKey);

        return new EmailDispatcher(subject, messageBody, recipient);
    }

    /**
     * Uses the same subject as feedbackEmailDispatcher but reads the solicited-feedback address
     * and body.
     */
    public static EmailDispatcher solicitedFeedbackEmailDispatcher() {

        AppConfig appConfig = registerDefaults();

        String subject = "Feedback for " + AndroidUtils.getAppName() + " Android, v" + AndroidUtils.getAppVersion();
        String recipient = appConfig.getString(SolicitedFeedbackEmailAddressKey);
        String messageBody = appConfig.getString(SolicitedFeedbackMessageTextKey);

        return new EmailDispatcher(subject, messageBody, recipient);
    }

    /**
     * Uses a "Support for" subject and the support address and body.
     */
    public static EmailDispatcher supportEmailDispatcher() {

        AppConfig appConfig = registerDefaults();

        String subject = "Support for " + AndroidUtils.getAppName() + " Android, v" + AndroidUtils.getAppVersion();
        String recipient = appConfig.getString(SupportEmailAddressKey);
        String messageBody = appConfig.getString(SupportMessageTextKey);

        return new EmailDispatcher(subject, messageBody, recipient);
    }

    /**
     * These are the targets of the property names given in the constructor's injection requests.
     */
    public void setDebugDataHelper(DebugDataHelper debugDataHelper) {
        this.debugDataHelper = debugDataHelper;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }
}
