/*
 * Loads files from the app's assets through the injected Android app context and returns them as
 * raw bytes or as a decoded bitmap. Null stands for any failure. The context is requested in the
 * constructor, before the helper registers itself.
 */
package com.ixdaria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixdaria.dependencies.DependencyInjector;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the app's assets. Safe to call from worker threads.
 */
public class AssetHelper {
    private static final Logger logger = LoggerFactory.getLogger(AssetHelper.class.getSimpleName());

    private Context appContext;

    public AssetHelper() {
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.registerObject(this);
    }

    /**
     * The asset's bytes, or null when there is no such asset.
     */
    public byte[] getAssetBytes(String assetPath) {
        // Any IOException, a missing asset included, is logged and becomes null, and the stream is
        // closed in every case.
        try (InputStream inputStream = appContext.getAssets().open(assetPath)) {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            logger.error("Unable to read asset {}", assetPath, e);
            return null;
        }
    }

    public Bitmap getAssetBitmap(String assetPath) {
        byte[] bytes = getAssetBytes(assetPath);

        // Null bytes give null directly; decodeByteArray also returns null when the bytes are not
        // a decodable image.
        return (bytes != null) ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }
}
