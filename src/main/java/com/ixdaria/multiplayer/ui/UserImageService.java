package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.ixdaria.accountclient.util.AccountUtils;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.Resources;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.util.SupportUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads user avatars through Picasso and keeps its own LRU cache of results, including failures,
 * each with an expiry. Concurrent cached requests for the same user share one network load.
 */
public class UserImageService {

    /**
     * A null bitmap records a recent failed load, so callers get a failure without another
     * request.
     */
    private static class CachedUserImage {
        private Bitmap bitmap;
        private Date expirationDate;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Date getExpirationDate() {
            return expirationDate;
        }

        public void setExpirationDate(Date expirationDate) {
            this.expirationDate = expirationDate;
        }
    }

    protected Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    private AccountUtils accountUtils;

    private NetworkUtils networkUtils;

    private Context appContext;

    /**
     * A key being present means a load for that user is in flight. The list holds callers waiting
     * on it, and the first completion removes the key.
     */
    private Map<Long, List<Target>> pendingTargetsByUserId;

    private Set<Target> requestTargets;

    // A cache of the images for the user IDs we've fetched in this session, each with its own expiration date.
    private LruCache<Long, CachedUserImage> cache;

    private Picasso picasso;

    public UserImageService() {
        DependencyInjector.requestInjection(this, "AccountUtils", "accountUtils");
        DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.registerObject(this, "UserImageService");
        pendingTargetsByUserId = new HashMap<>();
        requestTargets = new HashSet<>();
        // LruCache counts each entry as 1 by default, so this holds up to 100 users whatever the
        // bitmap sizes.
        cache = new LruCache<>(100);

        // The call timeout covers the whole request, including the body read, not just the
        // connect.
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(15, TimeUnit.SECONDS)
                .build();

        // appContext must already be injected by the requests above, so this must stay after them.
        picasso = new Picasso.Builder(appContext).downloader(new OkHttp3Downloader(client)).build();
    }

    public void clearCache() {
        cache.evictAll();
    }

    public void clearCacheForUser(long userId) {
        // Drop Picasso's copies of both images as well as our own cached entry,
        // so the following load gets the latest.
        picasso.invalidate(getDefaultImageURLForUser(userId));
        picasso.invalidate(getImageURLForUser(userId));
        cache.remove(userId);
    }

    private String getImageURLForUser(long userId) {
        // Sized from the avatar dimension in pixels. The URL therefore changes with screen
        // density, and so does the Picasso entry it invalidates.
        int imageSize = Resources.dimenPx(R.dimen.avatar_image_size);
        return String.format("%s/getUserImage?imageUserId=%d&size=%d", accountUtils.getAccountApiBaseUrl(), userId, imageSize);
    }

    private String getDefaultImageURLForUser(long userId) {
        // The default image is always requested at 99dp.
        int imageSize = (int)AndroidUtils.dpToPx(99f);
        return String.format("%s/getDefaultUserImage?imageUserId=%d&size=%d", SupportUtils.getSupportApiBaseUrl(), userId, imageSize);
    }

    /**
     * On failure the view keeps its current image unless Picasso supplies an error drawable. A
     * cached failure never does, since it passes null.
     */
    public void loadImage(long userId, boolean useCache, ImageView imageView) {
        loadImage(userId, useCache, new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                if (errorDrawable != null) {
                    imageView.setImageDrawable(errorDrawable);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
    }

    /**
     * Loads the image for a user via the getUserImage service.
     *
     * @param userId The user id to fetch the image for.
     * @param useCache Whether or not to use cached values for the image.
     * @param target The Picasso target.
     */
    public void loadImage(long userId, boolean useCache, Target target) {
        logger.debug("loadImage {} {}", userId, useCache);

        if (useCache) {
            CachedUserImage cachedImage = cache.get(userId);
            if (cachedImage != null) {
                // If our cache has an expired result, remove it and attempt to refresh it through Picasso.
                // A recycled bitmap isn't useful either, so treat it like it has expired.
                Bitmap bitmap = cachedImage.getBitmap();
                // An entry whose expiry equals the current time counts as expired. Removing it
                // falls through to a fresh load.
                if (!cachedImage.getExpirationDate().after(new Date()) || (bitmap != null && bitmap.isRecycled())) {
                    cache.remove(userId);
                }
                else {
                    if (bitmap != null) {
                        // We have a cached non-null value, use it.
                        target.onBitmapLoaded(bitmap, Picasso.LoadedFrom.MEMORY);
                    }
                    else {
                        // We have recently cached an error, use the cache
                        target.onBitmapFailed(new Exception("Returning cached failure"), null);
                    }
                    logger.debug("loadImage cache {} {}", userId, useCache);
                    return;
                }
            }
        }
        else {
            // Without the cache, both Picasso entries and our own are dropped before loading.
            clearCacheForUser(userId);
        }

        List<Target> pendingTargets = pendingTargetsByUserId.get(userId);

        // Only cached requests join a pending load. A non-cached request always starts its own
        // load, even while one is in flight.
        if (useCache && pendingTargets != null) {
            // Never have more than 20 targets waiting on the same image.
            if (pendingTargets.size() < 20) {
                logger.debug("loadImage pending {} {}", userId, useCache);
                pendingTargets.add(target);
                return;
            }
        }
        // The empty list marks the load as in flight for later callers.
        if (pendingTargets == null) {
            pendingTargetsByUserId.put(userId, new ArrayList<>());
        }

        logger.debug("loadImage network {} {}", userId, useCache);
        // Kept in requestTargets until it completes, so it stays strongly referenced while Picasso loads.
        final Target requestTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    CachedUserImage cachedImage = new CachedUserImage();
                    cachedImage.setBitmap(bitmap);
                    // Cache a valid bitmap for 1 hour max
                    cachedImage.setExpirationDate(new Date(System.currentTimeMillis() + 3600000));
                    cache.put(userId, cachedImage);
                    // The caller that started the load is notified first, then the waiters in
                    // arrival order.
                    target.onBitmapLoaded(bitmap, from);
                    // Removing the list clears the in-flight mark, so the next uncached call
                    // starts a new load.
                    List<Target> waitingTargets = pendingTargetsByUserId.remove(userId);
                    if (waitingTargets != null) {
                        for (Target waitingTarget : waitingTargets) {
                            waitingTarget.onBitmapLoaded(bitmap, from);
                        }
                    }
                } finally {
                    // Runs even if a callback throws, so the target is never held past completion.
                    requestTargets.remove(this);
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                try {
                    CachedUserImage cachedImage = new CachedUserImage();
                    cachedImage.setBitmap(null);
                    // Cache an error for only 5 minutes
                    cachedImage.setExpirationDate(new Date(System.currentTimeMillis() + 300000));
                    cache.put(userId, cachedImage);
                    target.onBitmapFailed(e, errorDrawable);
                    List<Target> waitingTargets = pendingTargetsByUserId.remove(userId);
                    if (waitingTargets != null) {
                        for (Target waitingTarget : waitingTargets) {
                            waitingTarget.onBitmapFailed(e, errorDrawable);
                        }
                    }
                } finally {
                    requestTargets.remove(this);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        requestTargets.add(requestTarget);

        RequestCreator requestCreator = picasso.load(getImageURLForUser(userId));
        // Picasso's memory cache is bypassed because this class does its own caching with expiry.
        // The disk cache is still used unless useCache is false.
        requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        if (!useCache) {
            // Skip the disk cache too, so the image is actually fetched from the network
            requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
        }
        requestCreator.into(requestTarget);
    }

    /**
     * Not coalesced and not stored in our cache. With useCache false it also drops the user's
     * regular image entry.
     */
    public void loadDefaultImage(long userId, boolean useCache, ImageView imageView) {
        if (!useCache) {
            clearCacheForUser(userId);
        }
        RequestCreator requestCreator = picasso.load(getDefaultImageURLForUser(userId));
        requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        if (!useCache) {
            // Skip the disk cache too, so the image is actually fetched from the network
            requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
        }
        requestCreator.into(imageView);
    }

    /**
     * Fetches raw bytes through NetworkUtils rather than Picasso.
     */
    public void requestDefaultImageDataForUser(long userId, boolean useCache, NetworkUtils.BytesCompletionHandler completionHandler) {
        String urlString = getDefaultImageURLForUser(userId);
        networkUtils.downloadBytesFromUrl(urlString, completionHandler);
    }

    public void setAccountUtils(AccountUtils accountUtils) {
        this.accountUtils = accountUtils;
    }

    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }
}
