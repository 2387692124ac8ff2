/*
 * Supplies avatar drawables for card game players. The human player's image comes from an avatar
 * name in the key-value store, else a per-user default image downloaded through the user image
 * service and saved to an app file, else a bundled drawable. Avatar bitmaps are decoded from app
 * assets and held in a small LRU cache that both getAvatarImage and getRandomAvatarImage use. The
 * constructor gets its collaborators by injection, registers itself and subscribes to resume,
 * config and current-user notifications, then loads the saved default image. Those notifications
 * drive a refresh check that re-downloads the image at most once an hour, unless a logged-out
 * reset clears the timer.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.LruCache;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.FileUtils;
import com.ixdaria.android.Resources;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.exception.ExceptionHandler;
import com.janoside.json.JsonArray;
import com.janoside.util.RandomUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardGamePlayerImageService {

    private static final Logger logger = LoggerFactory.getLogger("CardGamePlayerImageService");

    /**
     * One hour, 3,600,000 ms: the least time between two refreshes started by the refresh check.
     */
    private static final long EXPIRATION_MS = 1000 * 60 * 60;

    /**
     * Long.MIN_VALUE means never refreshed; adding EXPIRATION_MS to it stays very negative without
     * overflow, so the first check always passes.
     */
    private long humanDefaultImageRefreshTime = Long.MIN_VALUE;

    private AccountService accountService;
    private Context appContext;
    private NotificationCenter notificationCenter;
    private UserImageService userImageService;
    /**
     * The current user's downloaded default image; null when no file was saved or after a reset.
     */
    private Drawable humanDefaultImage;
    private AppKeyValueStore appKeyValueStore;
    private AppConfig appConfig;
    /**
     * Filled once, on first use, with the avatar names from the bundled JSON.
     */
    private List<String> avatarNames;
    private ExceptionHandler exceptionHandler;
    /**
     * Because sizeOf returns 1, the limit of 5 counts bitmaps, not bytes: a sixth distinct avatar
     * evicts the least recently used one.
     */
    private final LruCache<String, Bitmap> avatarBitmapCache = new LruCache<String, Bitmap>(5) {

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return 1;
        }
    };

    /**
     * For example, "fox" gives "libCardGameUI/images/avatars/fox.png", a path inside the app
     * assets.
     */
    public static String avatarImageFileName(String avatarName) {
        return "libCardGameUI/images/avatars/" + avatarName + ".png";
    }

    @SuppressWarnings("unused")
    public CardGamePlayerImageService() {

        // The observer setup and file load below use notificationCenter and appContext, so these
        // fields must already be set through the setters when the requests return.
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");

        DependencyInjector.registerObject(this, "CardGamePlayerImageService");

        // Observers are named by method; the two update notifications go to the public overload
        // that takes a Notification.
        notificationCenter.addObserver(this, "activityDidResume", "ActivityDidResumeNotification", null);
        notificationCenter.addObserver(this, "refreshHumanDefaultImageIfNeeded", "AppConfigDidUpdateNotification", null);
        notificationCenter.addObserver(this, "refreshHumanDefaultImageIfNeeded", "CurrentUserDidUpdateNotification", null);

        loadHumanDefaultImageFromFile();
    }

    public void activityDidResume(Notification notification) {

        // Only resumes whose object is an AstarActivity start a refresh check.
        if (notification.getObject() instanceof AstarActivity) {
            refreshHumanDefaultImageIfNeeded();
        }
    }

    private void loadHumanDefaultImageFromFile() {

        // Reads the bytes a successful refresh saved; with no data the field keeps its previous
        // value.
        byte[] humanDefaultImageData = FileUtils.readFileToBytes(getFilenameForHumanDefaultImage(), appContext);

        if (humanDefaultImageData != null) {
            humanDefaultImage = new BitmapDrawable(appContext.getResources(), BitmapFactory.decodeByteArray(humanDefaultImageData, 0, humanDefaultImageData.length));
        }
    }

    private String getFilenameForHumanDefaultImage() {
        return "humanDefaultImage";
    }

    private Drawable getImageForKey(String key) {

        // The stored value is an avatar name; null or empty means the player chose none.
        String avatarName = appKeyValueStore.getString(key);

        if (avatarName != null && avatarName.length() > 0) {
            return getAvatarImage(avatarName);
        }

        return null;
    }

    /**
     * Synchronized so that callers on different threads share the cache one at a time; open or
     * decode exceptions are reported and give null.
     */
    public synchronized Drawable getAvatarImage(String avatarName) {

        try {
            Bitmap bitmap = avatarBitmapCache.get(avatarName);
            // A recycled bitmap counts as a miss and is decoded again.
            if (bitmap == null || bitmap.isRecycled()) {
                try (InputStream stream = appContext.getAssets().open(avatarImageFileName(avatarName))) {
                    bitmap = BitmapFactory.decodeStream(stream);
                    if (bitmap == null) {
                        return null;
                    }
                    // A density of 0 keeps the BitmapDrawable from scaling the image.
                    bitmap.setDensity(Bitmap.DENSITY_NONE);
                    avatarBitmapCache.put(avatarName, bitmap);
                }
            } else {
                bitmap.setDensity(Bitmap.DENSITY_NONE);
            }
            // Each call wraps the shared cached bitmap in a new drawable.
            return new BitmapDrawable(appContext.getResources(), bitmap);
        } catch (Exception e) {
            exceptionHandler.handleException(e);
        }

        return null;
    }

    /**
     * Order: chosen avatar, then the downloaded default for a logged-in user (id above 0), then
     * the bundled avatar_default.
     */
    public Drawable getImageForHumanPlayer() {

        Drawable playerImage = getImageForKey("ASAvatarNameKey");

        // Without a chosen avatar, a logged-in user gets their default image
        if ((playerImage == null) && (accountService.getCurrentUserId() > 0)) {
            playerImage = humanDefaultImage;
        }

        if (playerImage == null) {
            playerImage = Resources.drawable(R.drawable.avatar_default);
        }

        return playerImage;
    }

    public Drawable getHumanDefaultImage() {

        // When logged out, the stale image is cleared first, so this returns null.
        if (accountService.getCurrentUserId() <= 0) {
            resetHumanDefaultImage();
        }

        return humanDefaultImage;
    }

    public void refreshHumanDefaultImageIfNeeded(Notification notification) {
        refreshHumanDefaultImageIfNeeded();
    }

    private void refreshHumanDefaultImageIfNeeded() {

        if (accountService.getCurrentUserId() <= 0) {
            resetHumanDefaultImage();
        }

        // Before the config is ready, no refresh runs and the timer stays unchanged; a later
        // AppConfigDidUpdate notification checks again.
        if (appConfig.isInitialized()) {

            long now = SystemClock.elapsedRealtime();
            // Example: a refresh at 10,000 ms allows the next one only once now exceeds 3,610,000.
            if (now > (humanDefaultImageRefreshTime + EXPIRATION_MS)) {
                // The time is set before the request, so a failed download still waits the full
                // hour.
                humanDefaultImageRefreshTime = now;
                refreshHumanDefaultImage();
            }
        }
    }

    public void refreshHumanDefaultImage() {

        int currentUserId = accountService.getCurrentUserId();
        if (currentUserId > 0) {
            // The download is asynchronous; the image changes only in the success callback.
            userImageService.requestDefaultImageDataForUser(currentUserId, false, new NetworkUtils.BytesCompletionHandler() {
                @Override
                public void onSuccess(byte[] bytes) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) {
                        return;
                    }
                    // The memory image is replaced first, then the same bytes are saved for
                    // loadHumanDefaultImageFromFile at the next construction.
                    humanDefaultImage = new BitmapDrawable(appContext.getResources(), bitmap);
                    FileUtils.writeBytesToFile(bytes, getFilenameForHumanDefaultImage(), appContext);
                }

                @Override
                public void onFailure(String message, Throwable ex) {

                }
            });
        } else {
            resetHumanDefaultImage();
        }
    }

    /**
     * Clears the memory image, the saved file and the timer together, so the next logged-in check
     * refreshes at once.
     */
    private void resetHumanDefaultImage() {
        humanDefaultImage = null;
        appContext.deleteFile(getFilenameForHumanDefaultImage());
        humanDefaultImageRefreshTime = Long.MIN_VALUE;
    }


    // PUBLIC STATIC METHODS ("CLASS")

    public static JsonArray getDefaultAvatarsJson() {

        // Looks up the resource relative to this class's package.
        InputStream inputStream = CardGamePlayerImageService.class.getResourceAsStream("avatar-images.json");

        String json = null;

        try {
            json = IOUtils.toString(inputStream, "UTF-8");
            inputStream.close();
        } catch (Exception e) {
            // Any read failure becomes an unchecked exception for the caller.
            throw new RuntimeException(e);
        }

        return new JsonArray(json);
    }


    // PUBLIC INSTANCE METHODS

    public Drawable getRandomAvatarImage() {

        // Each array element's "items" list is appended, giving one flat list of names.
        if (avatarNames == null) {
            avatarNames = new ArrayList<>();

            JsonArray json = getDefaultAvatarsJson();
            for (int i = 0; i < json.length(); i++) {
                avatarNames.addAll(json.getJsonObject(i).getJsonArray("items").toList());
            }
        }

        return getAvatarImage(avatarNames.get(RandomUtil.randomInt(avatarNames.size())));
    }


    // DEPENDENCY INJECTION METHODS

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setUserImageService(UserImageService userImageService) {
        this.userImageService = userImageService;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
