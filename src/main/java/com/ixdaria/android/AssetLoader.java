/*
 * Loads bitmaps through AssetHelper on a three-thread pool and hands them to ImageViews on the
 * main looper, keeping decoded bitmaps in an LRU cache sized in bytes. futureMap, weakly keyed by
 * ImageView, records the pending load for each view. A new request cancels that view's previous
 * load. On completion the bitmap is applied only if the view's current entry has the same path.
 * AssetHelper arrives through setAssetHelper after the constructor requests injection, and the
 * constructor also registers the loader with DependencyInjector.
 */
package com.ixdaria.android;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.ixdaria.dependencies.DependencyInjector;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Asynchronous asset loader that can load cached data.
 */
public class AssetLoader {
    private AssetHelper assetHelper;
    private ExecutorService executorService;

    private Map<Object, AssetLoaderFuture> futureMap;

    /**
     * The capacity is 20 * 1024 * 1024, and sizeOf returns each bitmap's byte count, so the limit
     * bounds bitmap memory rather than entry count.
     */
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20971520) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    }; // 20MB cache

    public AssetLoader() {
        DependencyInjector.requestInjection(this, AssetHelper.class);

        executorService = Executors.newFixedThreadPool(3);
        futureMap = new WeakHashMap<>();
        DependencyInjector.registerObject(this);
    }


    public void loadAssetIntoImageView(String assetPath, boolean useCache, ImageView imageView) {
        // Cancelling first removes the older entry, so an earlier load for this view can no longer
        // match in the completion check.
        cancelLoadAssetIntoImageView(imageView);

        if (useCache) {
            Bitmap bitmap = cache.get(assetPath);

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return;
            }
        }

        // clear the view while loading
        imageView.setImageResource(android.R.color.transparent);

        Future<?> future = executorService.submit(() -> {
            Bitmap assetBitmap = assetHelper.getAssetBitmap(assetPath);
            if (useCache) {
                cache.put(assetPath, assetBitmap);
            }
            AndroidUtils.runOnMainLooperAfterDelay(() -> {
                AssetLoaderFuture alf = futureMap.get(imageView);
                // check to make sure this is the load we want
                if (alf != null && alf.getAssetPath().equals(assetPath)) {
                    imageView.setImageBitmap(assetBitmap);
                    futureMap.remove(imageView);
                }
            }, 0f);
        });
        // Recorded after submit; this entry is what the completion callback compares against.
        futureMap.put(imageView, new AssetLoaderFuture(assetPath, future));
    }

    /**
     * Safe to call when nothing is pending; remove returns null and nothing is cancelled.
     */
    public void cancelLoadAssetIntoImageView(ImageView imageView) {
        AssetLoaderFuture future = futureMap.remove(imageView);
        if (future != null)
            future.getFuture().cancel(false);
    }

    public void setAssetHelper(AssetHelper assetHelper) {
        this.assetHelper = assetHelper;
    }

    private static class AssetLoaderFuture {
        private String assetPath;
        private Future<?> future;

        public AssetLoaderFuture(String assetPath, Future<?> future) {
            this.assetPath = assetPath;
            this.future = future;
        }

        public String getAssetPath() {
            return assetPath;
        }

        public Future<?> getFuture() {
            return future;
        }
    }
}
