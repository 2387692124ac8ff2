/*
 * Static helpers that the rest of the Android app calls for app identity, device and display
 * facts, config and content URLs, privacy checks, main-thread posting and simple text styling.
 * Most helpers fetch shared objects from DependencyInjector by global id, such as the key-value
 * store, app context, main activity, analytics and API client. Several results are computed once
 * and kept in static fields for the rest of the process. The app group name, taken from the
 * package name, drives the per-game checks and the config and content URLs. Conversions between dp
 * and px use the density of whichever AppWindow the two setters registered, falling back to
 * resources.
 */
package com.ixdaria.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.RenderProcessGoneDetail;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.api.ApiClient;
import com.ixdaria.android.api.ApiType;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.janoside.json.JsonObject;
import com.janoside.util.RandomUtil;
import com.janoside.util.UrlUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static, and the lazily filled caches below are never reset by any method here,
 * so their first answers last for the process lifetime.
 */
public class AndroidUtils {

    /**
     * getDeviceUuid still uses this as its store key.
     */
    @Deprecated
    public static final String DeviceUuidKey = "DeviceUuidKey";
    /**
     * A boolean store entry, read with a default of false, that isRestrictedStateOptOutUser
     * combines with the location check.
     */
    public static final String CCPAOptOutKey = "CCPAOptOutKey";

    //region Fields
    private static final String BrokenDeviceUuid = "a25a41f9-0b4e-352b-927c-d72d7b8def93";

    /**
     * Written once, when isFirstAppLaunch first runs and finds no entry, so it holds the version
     * that was installed at that time.
     */
    private static final String FirstAppVersionKey = "FirstAppVersion";
    /**
     * Root of every client config URL; getClientConfigUrl appends a debug, beta or production path
     * to it.
     */
    private static final String ClientConfigBaseUrl = "https://config-v2.example/client-configs";

    /**
     * Null means the BuildConfig lookup in isDebugBuild has not yet run or was skipped because
     * there was no context.
     */
    private static Boolean DebugBuild;
    private static Context AppContext;
    private static Boolean runningOnEmulator;
    /**
     * Held only in memory, so each new process gets a fresh UUID.
     */
    private static String AppUuid;

    /**
     * Bound to the main looper when the class loads, so runnables posted from any thread run on
     * the UI thread.
     */
    private static final Handler MainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Preferred density source for dp and px conversion; MainActivityAppWindow wins over
     * CurrentActivityAppWindow when both are set.
     */
    private static AppWindow MainActivityAppWindow;
    private static AppWindow CurrentActivityAppWindow;

    /**
     * Cache for isFirstAppLaunch, so its answer stays fixed even after the store is updated.
     */
    private static Boolean firstAppLaunch;
    //endregion Fields

    //region Properties
    public static boolean isFirstAppLaunch() {
        // Later calls in the same process return the first answer, even though the first call has
        // already written the version key.
        if (firstAppLaunch != null) {
            return firstAppLaunch;
        }

        AppKeyValueStore store = DependencyInjector.getObjectWithGlobalId("KeyValueStore");

        boolean firstLaunch = false;
        String firstAppVersion = store.getString(FirstAppVersionKey);

        // A recorded first version means an earlier launch happened, so firstLaunch stays false.
        if (firstAppVersion == null) {
            // an existing saved game version means this is not a fresh install
            String savedGameVersion = store.getString("SavedGameVersionKey");

            // With neither key stored this is a fresh install and returns true; an install that
            // has a saved game but no version key returns false.
            firstLaunch = (savedGameVersion == null);

            // Written in both cases, so the next process start finds the key and reports false.
            store.setString(FirstAppVersionKey, getAppVersion());
        }

        firstAppLaunch = firstLaunch;

        return firstAppLaunch;
    }
    //endregion Properties

    //region Methods
    public static Bundle getAppMetadata() {
        try {
            // Reads the manifest meta-data bundle for this package; any checked lookup failure is
            // rethrown unchecked.
            return getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), PackageManager.GET_META_DATA).applicationInfo.metaData;
        } catch(Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String getAppVersion() {
        try {
            // The user-facing versionName; getClientConfigUrl checks it for a "b" to detect beta
            // builds.
            return getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).versionName;
        } catch(Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String getAppVersionLong() {
        // Combines name and code, for example "2.4.1 - 57".
        return String.format("%s - %s", getAppVersion(), Integer.toString(getAppVersionCode()));
    }

    public static int getAppVersionCode() {
        try {
            // The integer versionCode, rethrown unchecked on lookup failure like the other package
            // queries.
            return getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).versionCode;
        } catch(Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void setRequestedOrientation(Activity activity) {
        // Tablets and phones both get SCREEN_ORIENTATION_LANDSCAPE, so the tablet check does not
        // change the result.
        if (AppWindow.fromActivity(activity).isTablet()) {
            activity.setRequestedOrientation((ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        } else {
            activity.setRequestedOrientation((ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        }
    }

    public static String getAppUniqueId() {
        // The package name serves as the app's unique id and is also the source of
        // getAppGroupName.
        return getAppContext().getPackageName();
    }

    public static synchronized String getDeviceUuid() {
        AppKeyValueStore store = DependencyInjector.getObjectWithGlobalId("KeyValueStore");

        // With nothing stored, the device's ANDROID_ID alone is returned and nothing is written to
        // the store.
        String value = store.getString(DeviceUuidKey);
        if (value == null) {
            value = Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        } else {
            if (value == null) {
                value = RandomUtil.randomUuid(new SecureRandom()).toString();

                store.setString(DeviceUuidKey, value);
            }

            // A stored value gets the ANDROID_ID appended, so the result is longer than a single
            // UUID.
            value += Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return value;
    }

    public static synchronized String getAppUuid() {
        // Synchronized, so concurrent first callers receive the same UUID.
        if (AppUuid == null) {
            AppUuid = RandomUtil.randomUuid(new SecureRandom()).toString();
        }

        return AppUuid;
    }

    public static String getDeviceType() {
        // Only a null model falls back; an empty model string is returned as is.
        if (Build.MODEL == null) {
            return "Unknown";
        }

        return Build.MODEL;
    }

    public static String getClientConfigUrl(String fileName) {
        // Defaults the platform segment to "android".
        return getClientConfigUrl("android", fileName);
    }

    public static String getClientConfigUrl(String platformName, String fileName) {
        try {
            if (isDebugBuild()) {
                // Debug example: base/debug/<lowercased
                // environment>/spades/android/config.json?appversion=<version>; the environment
                // comes from a string resource and is lowercased with Locale.US.
                return String.format("%s/debug/%s/%s/%s/%s?appversion=%s", ClientConfigBaseUrl, Resources.stringVal(R.string.debug_environment_name).toLowerCase(Locale.US), getAppGroupName(), platformName, fileName, getAppVersion());
            }

            String appVersion = getAppVersion();

            // include beta
            if (appVersion.contains("b")) {
                return String.format("%s/beta/%s/%s/%s/%s?appversion=%s", ClientConfigBaseUrl, getAppGroupName(), appVersion, platformName, fileName, getAppVersion());
            }

            // Production example: base/production/spades/android/config.json?appversion=3.1.0.
            return String.format("%s/production/%s/%s/%s?appversion=%s", ClientConfigBaseUrl, getAppGroupName(), platformName, fileName, getAppVersion());
        } catch(Throwable ex) {
            // Failures in version lookup or resource reading surface as an unchecked exception.
            throw new RuntimeException(ex);
        }
    }

    public static String getClientConfigUrl() {
        return getClientConfigUrl("config.json");
    }

    public static String getClientMenuMessageConfigUrl() {
        return getClientConfigUrl("menuScreenMessageData.json");
    }

    public static String getAppName() {
        return Resources.stringVal(R.string.app_name);
    }

    public static boolean isEuchre() {
        // Exact, case-sensitive match against the last package segment.
        return getAppGroupName().equals("euchre");
    }

    public static boolean isHearts() {
        return getAppGroupName().equals("hearts");
    }

    public static boolean isSpades() {
        return getAppGroupName().equals("spades");
    }

    public static String getAppGroupName() {
        // returns the last segment of the package name

        String packageName = getAppContext().getPackageName();

        // split takes a regex, so the dot is escaped. For "com.ixdaria.spades" this yields
        // "spades". A name without dots yields the whole package name.
        String[] parts = packageName.split("\\.");

        return parts[parts.length - 1];
    }

    public static String getAppDisplayNameForAppGroupName(String appGroupName) {
        // Known groups map to fixed display names; any other name only has its first letter
        // upper-cased, so "rummy" becomes "Rummy"; a null argument fails in the string switch.
        switch (appGroupName) {
            case "spades":
                return "Spades+";
            case "euchre":
                return "Euchre 3D";
            case "hearts":
                return "Hearts+";
            default:
                return StringUtils.capitalize(appGroupName);
        }
    }

    public static String getOSVersion() {
        // The numeric API level, such as "34", not the release name.
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static DisplayMetrics getDisplayMetrics() {
        // Comes from the main activity's resources when one is registered, otherwise from the
        // application context.
        return getUIContext().getResources().getDisplayMetrics();
    }

    public static JsonObject getDeviceInfo() {
        // Raw Build fields; any of them can be absent on a given device.
        JsonObject model = new JsonObject();
        model.put("brand", Build.BRAND);
        model.put("model", Build.MODEL);
        model.put("manufacturer", Build.MANUFACTURER);
        model.put("osVersion", Build.VERSION.RELEASE);
        model.put("apiLevel", Build.VERSION.SDK_INT);
        model.put("hardware", Build.HARDWARE);
        model.put("board", Build.BOARD);
        model.put("product", Build.PRODUCT);
        model.put("device", Build.DEVICE);

        // Locale.US keeps the decimal separator a dot whatever the device locale is, so 411.4
        // never becomes "411,4".
        Function<Float, String> formatOneDecimal = floatVal -> String.format(Locale.US, "%.1f", floatVal);

        // DisplayMetrics of the UI context
        DisplayMetrics dm = getUIContext().getResources().getDisplayMetrics();
        JsonObject displayMetrics = new JsonObject();
        displayMetrics.put("resolutionPx", dm.widthPixels + " x " + dm.heightPixels);
        // pxToDp divides by getDisplayDensity, which may come from a registered AppWindow rather
        // than dm.density, so these dp values can differ from a plain width divided by density.
        displayMetrics.put("resolutionDp", formatOneDecimal.apply(pxToDp(dm.widthPixels)) + " x " + formatOneDecimal.apply(pxToDp(dm.heightPixels)));
        displayMetrics.put("density", dm.density);
        displayMetrics.put("densityDpi", dm.densityDpi);
        displayMetrics.put("xdpi", dm.xdpi);
        displayMetrics.put("ydpi", dm.ydpi);

        // WindowMetrics (API 30+)
        WindowManager wm = (WindowManager) getUIContext().getSystemService(Context.WINDOW_SERVICE);
        JsonObject windowMetrics = new JsonObject();
        // WindowMetrics exists only from API 30; below that, or with no window service, this
        // section stays empty.
        if (wm != null && Build.VERSION.SDK_INT >= 30) {
            WindowMetrics wmMetricsCurrent = wm.getCurrentWindowMetrics();
            Rect bounds = wmMetricsCurrent.getBounds();
            String boundsPx = bounds.width() + " x " + bounds.height();
            windowMetrics.put("resolutionPx", boundsPx);
            windowMetrics.put("resolutionDp", formatOneDecimal.apply(pxToDp(bounds.width())) + " x " + formatOneDecimal.apply(pxToDp(bounds.height())));

            windowMetrics.put("systemBars", wmMetricsCurrent.getWindowInsets().getInsets(WindowInsets.Type.systemBars()).toString());
            windowMetrics.put("displayCutout", wmMetricsCurrent.getWindowInsets().getInsets(WindowInsets.Type.displayCutout()).toString());

            WindowMetrics wmMax = wm.getMaximumWindowMetrics();
            Rect maxBounds = wmMax.getBounds();
            String maxPx = maxBounds.width() + " x " + maxBounds.height();
            // Added only when the maximum bounds differ from the current ones, as in split-screen
            // or a resized window.
            if (!maxPx.equals(boundsPx)) {
                windowMetrics.put("maxResolutionPx", maxPx);
            }

            // WindowInsets.getRoundedCorner is available only since API 31
            if (Build.VERSION.SDK_INT >= 31) {
                JsonObject roundedCorners = new JsonObject();
                List<Integer> cornerPositions = Arrays.asList(RoundedCorner.POSITION_TOP_LEFT, RoundedCorner.POSITION_TOP_RIGHT, RoundedCorner.POSITION_BOTTOM_RIGHT, RoundedCorner.POSITION_BOTTOM_LEFT);
                List<String> cornerNames = Arrays.asList("TL", "TR", "BR", "BL");

                RoundedCorner rc0 = wmMetricsCurrent.getWindowInsets().getRoundedCorner(cornerPositions.get(0));
                // A missing top-left corner makes radiiEqual false and sends the code to the
                // per-corner branch.
                boolean radiiEqual = rc0 != null;

                // missing corners do not count as a different radius
                for (int i = 1; i < cornerPositions.size() && radiiEqual; i++) {
                    RoundedCorner other = wmMetricsCurrent.getWindowInsets().getRoundedCorner(cornerPositions.get(i));
                    // Example: radii 40, none, 40, 40 still count as equal and give "all": 40,
                    // while 40, 40, 32, 40 lists each present corner separately.
                    if (other != null && other.getRadius() != rc0.getRadius()) {
                        radiiEqual = false;
                    }
                }

                if (radiiEqual) {
                    // rc0 cannot be null here because radiiEqual starts true only when rc0 exists.
                    roundedCorners.put("all", rc0.getRadius());
                } else {
                    for (int i = 0; i < cornerPositions.size(); i++) {
                        int pos = cornerPositions.get(i);
                        String name = cornerNames.get(i);

                        RoundedCorner rc = wmMetricsCurrent.getWindowInsets().getRoundedCorner(pos);
                        if (rc != null) {
                            roundedCorners.put(name, rc.getRadius());
                        }
                    }
                }

                windowMetrics.put("roundedCorners", roundedCorners);
            } else {
                // A string marker replaces the object so readers can tell an old API from a device
                // without corners.
                windowMetrics.put("roundedCorners", "Unavailable(API < S)");
            }

            if (Build.VERSION.SDK_INT >= 34) {
                windowMetrics.put("windowDensity", wmMetricsCurrent.getDensity());
            }
        }

        Configuration cfg = getUIContext().getResources().getConfiguration();

        JsonObject configurationMetrics = new JsonObject();
        // Only the size bits of screenLayout are kept; an undefined size adds no sizeCategory key.
        int size = cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                configurationMetrics.put("sizeCategory", "small");
                break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                configurationMetrics.put("sizeCategory", "normal");
                break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                configurationMetrics.put("sizeCategory", "large");
                break;

            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                configurationMetrics.put("sizeCategory", "xlarge");
                break;

            default:
                break;
        }

        // Any value other than landscape, including undefined, is reported as portrait.
        configurationMetrics.put("orientation", cfg.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        configurationMetrics.put("fontScale", cfg.fontScale);
        configurationMetrics.put("smallestWidthDp", cfg.smallestScreenWidthDp);
        configurationMetrics.put("densityDpi", cfg.densityDpi);
        configurationMetrics.put("locales", cfg.getLocales().toString());

        if (Build.VERSION.SDK_INT >= 30) {
            configurationMetrics.put("nightMode", cfg.isNightModeActive());
        }

        if (Build.VERSION.SDK_INT >= 31) {
            configurationMetrics.put("fontWeightAdjustment", cfg.fontWeightAdjustment);
        }

        // App Context display data
        Context appContext = AndroidUtils.getAppContext();
        JsonObject appContextData = new JsonObject();
        // Application context density is recorded next to the activity values so the two can be
        // compared.
        appContextData.put("density", appContext.getResources().getDisplayMetrics().density);
        appContextData.put("densityDpi", appContext.getResources().getDisplayMetrics().densityDpi);

        // ViewTree metrics
        JsonObject viewTreeMetrics = new JsonObject();
        // With no main activity registered, viewTree is left as an empty object.
        Activity mainActivity = getMainActivity();
        if (mainActivity != null){
            // Any failure while reading views is stored as an "error" entry, so the snapshot is
            // still returned.
            try {
                View decorView = mainActivity.getWindow().getDecorView();
                View contentView = mainActivity.findViewById(android.R.id.content);

                int[] decorLocation = new int[2];
                decorView.getLocationOnScreen(decorLocation);

                JsonObject decorViewMetrics = new JsonObject();
                decorViewMetrics.put("widthPx", decorView.getWidth());
                decorViewMetrics.put("heightPx", decorView.getHeight());
                decorViewMetrics.put("xPxOnScreen", decorLocation[0]);
                decorViewMetrics.put("yPxOnScreen", decorLocation[1]);
                viewTreeMetrics.put("decor", decorViewMetrics);

                if (contentView != null) {
                    int[] contentLocation = new int[2];
                    contentView.getLocationOnScreen(contentLocation);

                    JsonObject contentViewMetrics = new JsonObject();
                    contentViewMetrics.put("widthPx", contentView.getWidth());
                    contentViewMetrics.put("heightPx", contentView.getHeight());
                    contentViewMetrics.put("xPxOnScreen", contentLocation[0]);
                    contentViewMetrics.put("yPxOnScreen", contentLocation[1]);
                    viewTreeMetrics.put("content", contentViewMetrics);
                }
            } catch (Throwable t) {
                viewTreeMetrics.put("error", t.getMessage());
            }
        }

        JsonObject glViewportMetrics = new JsonObject();
        // The viewport is resolved as a plain Object and getSizePx is called reflectively; a
        // return that is not a Size is ignored.
        Object mainViewport = DependencyInjector.getObjectWithGlobalId("MainViewport");
        if (mainViewport != null) {
            try {
                // getSizePx() is looked up reflectively
                Object sizeObj = mainViewport.getClass().getMethod("getSizePx").invoke(mainViewport);
                if (sizeObj instanceof Size) {
                    Size sz = (Size) sizeObj;

                    glViewportMetrics.put("sizePx", sz.getWidth() + " x " + sz.getHeight());
                }
            } catch (Throwable t) {
                glViewportMetrics.put("error", t.getMessage());
            }
        }

        // Both objects are dereferenced below without null checks, so they must be registered
        // before this method is called.
        AppWindow appWindow = DependencyInjector.getObjectWithGlobalId("AppWindow");
        SafeArea safeArea = DependencyInjector.getObjectWithGlobalId("SafeArea");

        JsonObject displaySizeVariants = new JsonObject();
        // Puts the size reported by each source side by side as "W x H" strings so mismatches show
        // at a glance.
        displaySizeVariants.put("displayMetrics", dm.widthPixels + " x " + dm.heightPixels);
        if (wm != null) {
            // From API 30 the window bounds are used; below that the default display's real
            // metrics, under a different key.
            if (Build.VERSION.SDK_INT >= 30) {
                Rect bounds = wm.getCurrentWindowMetrics().getBounds();
                displaySizeVariants.put("windowMetrics", bounds.width() + " x " + bounds.height());
            } else {
                DisplayMetrics realMetrics = new DisplayMetrics();
                wm.getDefaultDisplay().getRealMetrics(realMetrics);
                displaySizeVariants.put("getRealMetrics", realMetrics.widthPixels + " x " + realMetrics.heightPixels);
            }
        }

        if (mainActivity != null) {
            try {
                View content = mainActivity.findViewById(android.R.id.content);
                if (content != null) {
                    displaySizeVariants.put("viewTreeContent", content.getWidth() + " x " + content.getHeight());
                }
            } catch (Throwable t) {
                displaySizeVariants.put("viewTreeContent_error", t.getMessage());
            }
        }

        if (mainViewport != null) {
            try {
                Method getSizePx = mainViewport.getClass().getMethod("getSizePx");
                Object sizeObj = getSizePx.invoke(mainViewport);
                if (sizeObj instanceof Size) {
                    Size sz = (Size) sizeObj;
                    displaySizeVariants.put("glViewport", sz.getWidth() + " x " + sz.getHeight());
                }
            } catch (Throwable t) {
                displaySizeVariants.put("glViewport_error", t.getMessage());
            }
        }

        displaySizeVariants.put("appWindow", appWindow.getWidthPx() + " x " + appWindow.getHeightPx());

        // Nests every section under one object; an empty section is still included.
        JsonObject json = new JsonObject();
        json.put("displayMetrics", displayMetrics);
        json.put("windowMetrics", windowMetrics);
        json.put("viewTree", viewTreeMetrics);
        json.put("glViewport", glViewportMetrics);
        json.put("build", model);
        json.put("appWindow", appWindow.toJson());
        json.put("displaySizeVariants", displaySizeVariants);
        json.put("appContext", appContextData);
        json.put("safeArea", safeArea.toJson());
        json.put("configuration", configurationMetrics);

        return json;
    }

    public static ActivityManager getActivityManager() {
        // Cast from the generic system service lookup.
        return (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static String getContentUrl(String requestType) {
        // Example shape: <support API base>/getStaticContent?requestType=help2&... with the
        // parameter string built by UrlUtil from the map below.
        return String.format(
                "%s/getStaticContent?%s",
                ((ApiClient) DependencyInjector.getObjectWithGlobalId("ApiClient")).getApiBaseUrl(ApiType.Support),
                UrlUtil.buildParameterString(new HashMap<String, String>() {{
                    put("requestType", requestType);
                    put("appPlatform", "android");
                    put("appGroupName", getAppGroupName());
                    put("appUniqueId", getAppUniqueId());
                    put("appVersion", getAppVersion());
                    // Adds the combined value from getDeviceUuid, which may include the
                    // ANDROID_ID.
                    put("deviceUniqueId", getDeviceUuid());
                }})
        );
    }

    public static String getHelpContentUrl() {
        // Requests the "help2" content type.
        return getContentUrl("help2");
    }

    public static String groupingForValue(long num, int groupSize) {
        // Integer division floors toward zero: 137 with groupSize 50 gives "100-150", -7 with 10
        // gives "0-10", and a groupSize of 0 throws ArithmeticException.
        long lower = (num / groupSize) * groupSize;

        return String.format(Locale.US, "%d-%d", lower, lower + groupSize);
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // Encodes the whole bitmap into memory as PNG bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100 /* Ignored for PNGs */, blob);

        return blob.toByteArray();
    }

    public static float dpToPx(float dp) {
        // Example: at density 2.75, 16dp becomes 44px.
        return dp * getDisplayDensity();
    }

    public static PointF dpToPx(PointF dp) {
        // Returns a new point and leaves the argument unchanged.
        return new PointF(dpToPx(dp.x), dpToPx(dp.y));
    }

    public static float pxToDp(float px) {
        // Inverse of dpToPx: 44px at density 2.75 gives 16dp.
        return px / getDisplayDensity();
    }

    private static float getDisplayDensity() {
        // Use main activity window if available; otherwise fall back to current activity window, then the UI context
        if (MainActivityAppWindow != null) {
            // An AppWindow density may differ from resource metrics, for example after a
            // configuration change.
            return MainActivityAppWindow.getDensity();
        }

        if (CurrentActivityAppWindow != null) {
            return CurrentActivityAppWindow.getDensity();
        }

        return getUIContext().getResources().getDisplayMetrics().density;
    }

    public static Context getAppContext() {
        // If the injector has no context yet, the field stays null and the lookup is retried on
        // the next call.
        if (AppContext == null) {
            AppContext = DependencyInjector.getObjectWithGlobalId("AndroidAppContext");
        }

        return AppContext;
    }

    public static Context getUIContext() {
        // An activity gives resources that follow its own configuration; without one registered,
        // the application context is used.
        Activity mainActivity = getMainActivity();
        if (mainActivity != null) {
            return mainActivity;
        }

        return AndroidUtils.getAppContext();
    }

    public static Activity getMainActivity() {
        // Callers in this class treat a null result as no activity registered.
        return DependencyInjector.getObjectWithGlobalId("MainActivity");
    }

    public static boolean isGooglePlayServicesSupported() {
        // Looser than isGooglePlayServicesAvailable, which accepts only SUCCESS.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AndroidUtils.getAppContext());

        // available now, or available after an update
        return (resultCode == ConnectionResult.SUCCESS) || (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
    }

    public static boolean isDebugBuild() {
        // Returns early without caching, so a later call with a context still does the lookup.
        if (AndroidUtils.getAppContext() == null) {
            return false;
        }

        if (DebugBuild == null){
            try {
                // Reads the DEBUG field of the BuildConfig class named after the package; if no
                // such class exists, the catch below caches false.
                Class<?> buildConfigClass = Class.forName(AndroidUtils.getAppContext().getPackageName() + ".BuildConfig");
                DebugBuild = (Boolean) buildConfigClass.getField("DEBUG").get(null);
                // A null field value is treated as a debug build.
                if (DebugBuild == null) {
                    DebugBuild = true;
                }
            }
            catch (Exception e) {
                // Logs the failure and caches false, so the reflection is not retried.
                Log.e("AndroidUtils", e.toString());
                DebugBuild = false;
            }
        }
        return DebugBuild;
    }

    public static boolean isGooglePlayServicesAvailable() {
        // Only SUCCESS counts; an install that needs an update returns false here.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AndroidUtils.getAppContext()) == ConnectionResult.SUCCESS;
    }

    public static boolean isFirebaseTestLabSession() {
        String testLabSetting = Settings.System.getString(AndroidUtils.getAppContext().getContentResolver(), "firebase.test.lab");

        // Only the exact string "true" in the system setting counts; a missing setting gives
        // false.
        return "true".equals(testLabSetting);
    }

    public static boolean isCrashlyticsActive() {
        // Always reports true.
        return true;
    }

    public static void setMainActivityAppWindow(AppWindow appWindow) {
        // Registers the window whose density getDisplayDensity prefers over all others.
        MainActivityAppWindow = appWindow;
    }

    public static void setCurrentActivityAppWindow(AppWindow appWindow) {
        // Used for density only while no main activity window is set.
        CurrentActivityAppWindow = appWindow;
    }

    public static boolean isUserInEEA() {
        // Resolved by class rather than global id, unlike the store below.
        GeoLocationService geoLocationService = DependencyInjector.getObjectWithClass(GeoLocationService.class);

        return geoLocationService.isEuropeanEconomicAreaUser();
    }

    public static boolean isGDPRUser() {
        // GDPR status is treated as the same as being located in the EEA.
        return isUserInEEA();
    }

    public static boolean isRestrictedStateOptOutUser() {
        GeoLocationService geoLocationService = DependencyInjector.getObjectWithClass(GeoLocationService.class);
        AppKeyValueStore store = DependencyInjector.getObjectWithGlobalId("KeyValueStore");

        // Both must hold: a restricted-state user who has no stored opt-out is not counted.
        return geoLocationService.isRestrictedStateUser() && store.getBoolean(CCPAOptOutKey, false);
    }

    public static boolean allowsPersonalizedAds() {
        // An EEA user gets false; a restricted-state user who opted out gets false; a
        // restricted-state user without an opt-out gets true.
        return !isGDPRUser() && !isRestrictedStateOptOutUser();
    }

    public static boolean isRunningOnEmulator() {
        // The Build checks run once per process and the answer is cached.
        if (runningOnEmulator == null) {
            // Any single fingerprint, model or manufacturer match is enough to count as an
            // emulator.
            boolean result = Build.FINGERPRINT.startsWith("generic");
            result = result || Build.FINGERPRINT.startsWith("unknown");
            result = result || Build.MODEL.contains("google_sdk");
            result = result || Build.MODEL.contains("Emulator");
            result = result || Build.MODEL.contains("Android SDK built for x86");
            result = result || Build.MANUFACTURER.contains("Genymotion");
            if (result) {
                runningOnEmulator = true;

                return true;
            }

            // Needs both brand and device to start with "generic".
            result |= (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
            if (result) {
                runningOnEmulator = true;

                return true;
            }

            // The last check; result can only be true here from this product match.
            result |= "google_sdk".equals(Build.PRODUCT);
            runningOnEmulator = result;
        }

        return runningOnEmulator;
    }

    public static String objectLogString(Object obj) {
        if (obj == null) {
            return "null";
        }

        // Example: "MainActivity(1b6d3586)", with the identity hash in hex so two instances of the
        // same class can be told apart.
        return obj.getClass().getSimpleName() + "(" + Integer.toHexString(System.identityHashCode(obj)) + ")";
    }

    public static String uiElementName(View view) {
        int resId = view.getId();
        String elementName = "unknown";
        // Views without an id are named "unknown"; otherwise the resource entry name, such as
        // "play_button", is used.
        if (resId != View.NO_ID) {
            elementName = view.getResources().getResourceEntryName(resId);
        }

        return elementName;
    }

    public static void runOnMainLooperAfterDelay(Runnable runnable, float delaySeconds) {
        // Seconds are converted to milliseconds and truncated: 0.25 gives 250 ms and 0.0004 gives
        // 0.
        MainThreadHandler.postDelayed(runnable, (long)(delaySeconds * 1000));
    }

    public static void runOnMainLooper(Runnable runnable) {
        // Always posts, so the runnable runs later even when called on the main thread.
        MainThreadHandler.post(runnable);
    }

    public static void trackAnalyticsForOnRenderProcessGone(String webViewName, RenderProcessGoneDetail renderProcessGoneDetail) {
        Analytics analytics = DependencyInjector.getObjectWithGlobalId("Analytics");

        // Reports whether the renderer crashed and its priority at exit, keyed by the WebView
        // name.
        analytics.trackEvent("OnRenderProcessGone", new HashMap<String, Object>() {
            {
                put("WebViewName", webViewName);
                put("RendererDidCrash", renderProcessGoneDetail.didCrash());
                put("RendererPriority", renderProcessGoneDetail.rendererPriorityAtExit());
            }
        });

        // Also records a non-fatal exception naming the WebView, so the event appears in both
        // analytics and crash reports.
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Render Process Gone for WebView: " + webViewName));
    }

    // Convert simple HTML with <b> tags into a SpannableStringBuilder with bold styling
    public static android.text.SpannableStringBuilder fromSimpleBoldHtml(String html) {
        android.text.SpannableStringBuilder spannable = new android.text.SpannableStringBuilder();

        // i indexes the input; boldStart is an offset in the output, and -1 means no <b> is open.
        int i = 0;
        int boldStart = -1;

        while (i < html.length()) {
            if (html.startsWith("<b>", i)) {
                // A second <b> before a close moves the start forward, so "<b>a<b>b</b>" bolds
                // only "b".
                boldStart = spannable.length();
                i += 3;
            } else if (html.startsWith("</b>", i) && boldStart >= 0) {
                int boldEnd = spannable.length();
                spannable.setSpan(
                        new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                        boldStart,
                        boldEnd,
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                // Resets so the next "</b>" needs a new "<b>"; a "<b>" that is never closed leaves
                // its text plain.
                boldStart = -1;
                i += 4;
            } else {
                // unmatched closing tags are kept as plain text
                spannable.append(html.charAt(i));
                i++;
            }
        }

        return spannable;
    }

    public static android.text.SpannableString coloredTextSpan(CharSequence text, int color) {
        // Colors the whole text from 0 to its length with one span.
        android.text.SpannableString spannable = new android.text.SpannableString(text);
        spannable.setSpan(
                new android.text.style.ForegroundColorSpan(color),
                0,
                spannable.length(),
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return spannable;
    }
    //endregion Methods
}
