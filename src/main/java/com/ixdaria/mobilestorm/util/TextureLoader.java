/*
 * Creates OpenGL textures from bitmaps, app image resources or asset files, and rebuilds them when
 * OpenGL assets are reloaded. The public load and update methods queue their work on the GL thread
 * through the injected thread manager. That work decodes the image, gets a texture ID (retrying on
 * failure), sets filtering and wrapping, uploads the pixels and then runs an optional callback.
 * Resource and asset textures are remembered by key, with weak references and reload properties,
 * so reloadOpenGLAssets can rebuild live ones and forget collected ones. A map from texture ID to
 * weak owner stops one ID going to two live textures and decides when an old ID is deleted.
 */
package com.ixdaria.mobilestorm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.ixdaria.android.AssetHelper;
import com.ixdaria.android.SpecialThreadManager;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.janoside.hash.Hasher;
import com.janoside.hash.Md5Hasher;
import com.janoside.util.Function;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureLoader implements OpenGLAssetLoader
{
    private static final Logger logger = LoggerFactory.getLogger("TextureLoader");

    /**
     * Config key for the most ID attempts setupTextureWithBitmap makes; the constructor registers
     * a default of 100.
     */
    private static final String RetryCountKey = "TextureLoader.TextureGenMaxRetries";
    /**
     * Each name is looked for as a substring of the GL_EXTENSIONS string, and one match is enough.
     */
    private static final String[] NonPowerOfTwoGLExtensions = {"GL_OES_texture_npot", "GL_ARB_texture_non_power_of_two"};

    private Context appContext;
    private AssetHelper assetHelper;
    private SpecialThreadManager glThreadManager;
    private Analytics analytics;
    private AppConfig appConfig;
    private OpenGLAssetManager openGLAssetManager;
    private OpenGLErrorTracker openGLErrorTracker;
    private Hasher<String, String> textNameHasher = new Md5Hasher();
    /**
     * Keys look like "ImageResourceTexture(42)" or "ImageAssetTexture(path)". The references are
     * weak, so this registry does not keep a texture alive.
     */
    private Map<String, WeakReference<Texture>> texturesByName = new ConcurrentHashMap<>();
    /**
     * Uses the same keys as texturesByName; "type" is "resourceId" or "assetPath", plus the value
     * needed to decode the image again.
     */
    private Map<String, Map<String, Object>> reloadPropertiesByTextureName = new ConcurrentHashMap<>();
    /**
     * Weak owner of each texture ID set up here. It is read by the collision check and the old-ID
     * cleanup, and emptied by reloadOpenGLAssets.
     */
    private Map<Integer, WeakReference<Texture>> textureIdOwners = new ConcurrentHashMap<>();
    /**
     * Boxed so null can mean not yet queried; filled on first use and cached after that.
     */
    private Boolean supportsNonPowerOfTwoTextures;

    /**
     * Lines below call appConfig and openGLAssetManager straight after requesting them, so
     * injection must have set them by then.
     */
    public TextureLoader()
    {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "GLThreadManager", "GLThreadManager");
        DependencyInjector.requestInjection(this, AssetHelper.class);
        DependencyInjector.requestInjection(this, OpenGLAssetManager.class);
        DependencyInjector.requestInjection(this, OpenGLErrorTracker.class);

        appConfig.registerDefaultValue(RetryCountKey, 100);

        openGLAssetManager.registerAssetLoader(this);
    }

    /**
     * Returns at once, before the texture has an ID. It is never added to the reload maps, so
     * reloadOpenGLAssets does not rebuild it.
     */
    public Texture loadTextureFromBitmap(Bitmap bitmap, String textureDesc, final Function<Texture> onTextureSetupFinished)
    {
        Texture texture = new Texture();
        texture.setDesc(textureDesc);

        updateTextureWithBitmap(texture, bitmap, onTextureSetupFinished);

        return texture;
    }

    public Texture loadTextureFromImageResource(final int resourceId, final String textureDesc, final Function<Texture> onTextureSetupFinished)
    {
        Texture texture = new Texture();
        texture.setDesc(textureDesc);

        updateTextureWithImageResourceId(texture, resourceId, onTextureSetupFinished);

        // Loading the same resource again replaces this entry, so only the newest texture for that
        // ID is rebuilt on reload.
        String textureKey = String.format(Locale.US, "ImageResourceTexture(%d)", resourceId);
        Map<String, Object> textureProperties = new HashMap<String, Object>()
        {{
            put("type", "resourceId");
            put("resourceId", resourceId);
        }};

        this.texturesByName.put(textureKey, new WeakReference<>(texture));
        // Copying stores a plain HashMap, not the anonymous subclass made by the double-brace
        // initializer.
        this.reloadPropertiesByTextureName.put(textureKey, new HashMap<>(textureProperties));

        return texture;
    }

    public Texture loadTextureFromImageAsset(final String assetPath, final String textureDesc, final Function<Texture> onTextureSetupFinished)
    {
        Texture texture = new Texture();
        texture.setDesc(textureDesc);

        updateTextureWithImageAsset(texture, assetPath, onTextureSetupFinished);

        String textureKey = String.format(Locale.US, "ImageAssetTexture(%s)", assetPath);
        Map<String, Object> textureProperties = new HashMap<String, Object>()
        {{
            put("type", "assetPath");
            put("assetPath", assetPath);
        }};

        this.texturesByName.put(textureKey, new WeakReference<>(texture));
        this.reloadPropertiesByTextureName.put(textureKey, new HashMap<>(textureProperties));

        return texture;
    }

    /**
     * Queues the work and returns; setup, ID replacement and the callback all happen later on the
     * GL thread.
     */
    public void updateTextureWithBitmap(final Texture texture, final Bitmap bitmap, final Function<Texture> onTextureSetupFinished)
    {
        this.glThreadManager.runOnSpecialThread(() -> TextureLoader.this.setupTextureWithBitmap(texture, bitmap, onTextureSetupFinished));
    }

    public void updateTextureWithImageResourceId(final Texture texture, final int resourceId, final Function<Texture> onTextureSetupFinished)
    {
        this.glThreadManager.runOnSpecialThread(() -> TextureLoader.this.setupTextureWithImageResourceId(texture, resourceId, onTextureSetupFinished));
    }

    public void updateTextureWithImageAsset(final Texture texture, final String assetPath, final Function<Texture> onTextureSetupFinished)
    {
        this.glThreadManager.runOnSpecialThread(() -> TextureLoader.this.setupTextureWithImageAssetPath(texture, assetPath, onTextureSetupFinished));
    }

    @Override
    public void reloadOpenGLAssets()
    {
        logger.trace("TextureLoader.reloadOpenGLAssets, re-loading textures: {}", this.reloadPropertiesByTextureName.size());
        FirebaseCrashlytics.getInstance().log("TextureLoader.reloadOpenGLAssets");

        // With the owner map empty, new IDs are not rejected as collisions with entries made
        // before the reload. Each reloaded texture's old ID then has no recorded owner, so
        // setupTextureWithBitmap deletes it.
        this.textureIdOwners.clear();
        Set<String> dereferencedKeys = new HashSet<>();

        for (Map.Entry<String, Map<String, Object>> entry : this.reloadPropertiesByTextureName.entrySet())
        {
            WeakReference<Texture> textureReference = this.texturesByName.get(entry.getKey());
            // The texture has been garbage collected; its key is dropped from both maps and not
            // rebuilt.
            if (textureReference.get() == null)
            {
                this.texturesByName.remove(entry.getKey());
                dereferencedKeys.add(entry.getKey());
            }
            else
            {
                Texture texture = textureReference.get();
                Map<String, Object> textureProperties = entry.getValue();

                String type = (String)textureProperties.get("type");
                if (type.equals("resourceId"))
                {
                    int resourceId = (int)textureProperties.get("resourceId");
                    logger.trace("TextureLoader.reloadOpenGLAssets, re-loading texture by resourceId: {}", resourceId);

                    // A null callback means the callback given at first load is not run again on
                    // reload.
                    setupTextureWithImageResourceId(texture, resourceId, null);
                }
                else if (type.equals("assetPath"))
                {
                    String assetPath = (String)textureProperties.get("assetPath");
                    logger.trace("TextureLoader.reloadOpenGLAssets, re-loading texture by assetPath: {}", assetPath);

                    setupTextureWithImageAssetPath(texture, assetPath, null);
                }
            }
        }

        // Remove any dereferenced textures
        for (String key : dereferencedKeys)
        {
            this.reloadPropertiesByTextureName.remove(key);
        }
    }

    private void setupTextureWithImageResourceId(Texture texture, int resourceId, Function<Texture> onTextureSetupFinished)
    {
        // Load up the texture
        Bitmap bitmap = null;
        try
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inScaled false decodes at the image's own pixel size, with no scaling for screen
            // density.
            opts.inScaled = false;

            bitmap = BitmapFactory.decodeResource(this.appContext.getResources(), resourceId, opts);
            setupTextureWithBitmap(texture, bitmap, onTextureSetupFinished);
        }
        catch (Throwable t)
        {
            // Any failure, including GL errors thrown during setup, is wrapped with the resource
            // ID.
            throw new RuntimeException("Error creating texture with image resource ID, ID=" + resourceId, t);
        }
    }

    private void setupTextureWithImageAssetPath(Texture texture, String assetPath, Function<Texture> onTextureSetupFinished)
    {
        // Load up the texture
        Bitmap bitmap = null;
        try
        {
            // The whole asset is read into memory and decoded from the byte array.
            byte[] bitmapBytes = this.assetHelper.getAssetBytes(assetPath);
            bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);

            setupTextureWithBitmap(texture, bitmap, onTextureSetupFinished);
        }
        catch (Throwable t)
        {
            throw new RuntimeException("Error creating texture with image asset path, path=" + assetPath, t);
        }
    }

    /**
     * Must run on the GL thread. It loops until genTexture gives a nonzero ID that no other live
     * texture owns, or until the configured number of attempts is used up. Example with the
     * default of 100: ID 5 belongs to live texture A while setting up B, so it tries again; ID 6
     * is free, so it succeeds with retryCount 2 and tracks Recovered with Attempts "2".
     */
    private void setupTextureWithBitmap(Texture texture, Bitmap bitmap, Function<Texture> onTextureSetupFinished)
    {
        int maxRetries = appConfig.getInteger(RetryCountKey);
        int retryCount = 0;
        int textureId = 0;
        boolean bitmapSetupSucceeded;

        do
        {
            // If the configured maximum is 0 or less, this breaks before any attempt and the
            // method throws with 0 attempts.
            if (retryCount >= maxRetries)
            {
                bitmapSetupSucceeded = false;
                break;
            }

            textureId = GLUtils.genTexture();
            ++retryCount;

            if (textureId == 0)
            {
                // A zero ID with a pending GL error throws here; with no error, the attempt is
                // logged and the loop tries again.
                openGLErrorTracker.checkForErrorsAndThrowExceptionIfFound();
                FirebaseCrashlytics.getInstance().log("Error generating new texture: textureDesc=" + texture.getDesc() + ", attemptIndex=" + retryCount);
                continue;
            }

            if (this.textureIdOwners.containsKey(textureId))
            {
                WeakReference<Texture> existingOwnerReference = this.textureIdOwners.get(textureId);
                // An ID recorded for this same texture, or for an owner already collected, is
                // accepted.
                if (existingOwnerReference.get() != null && existingOwnerReference.get() != texture)
                {
                    logger.error("Attempt to re-use an active texture ID: {} {} {}", existingOwnerReference.get(), texture, textureId);
                    FirebaseCrashlytics.getInstance().log("Attempt to re-use an active OpenGL texture ID: glTexID="
                            + textureId
                            + ", existingOwner="
                            + existingOwnerReference.get().getDesc()
                            + " (id="
                            + existingOwnerReference.get().getId()
                            + "), attemptedNewOwner="
                            + texture.getDesc()
                            + " ("
                            + texture.getId()
                            + ")");
                    continue;
                }
            }

            bitmapSetupSucceeded = true;
            break;
        }
        while (true);

        // Analytics only fires when more than one attempt was needed.
        if (retryCount > 1)
        {
            final String retryCountString = Integer.toString(retryCount);

            if (bitmapSetupSucceeded)
            {
                this.analytics.trackEvent("TextureLoader/TextureIdCollision/Recovered", new HashMap<String, Object>()
                {{
                    put("Attempts", retryCountString);
                }});
            }
            else
            {
                this.analytics.trackEvent("TextureLoader/TextureIdCollision/Failure", new HashMap<String, Object>()
                {{
                    put("Attempts", retryCountString);
                }});
            }
        }

        if (!bitmapSetupSucceeded)
        {
            throw new RuntimeException("Failed to setup texture with bitmap after " + retryCount + " attempts: " + "texture=" + texture.getDesc() + " (" + texture.getId() + ")");
        }

        // Binding comes first because the parameter and upload calls below act on the bound
        // texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // With non-power-of-two support, the wrap modes are not set here.
        if (!this.supportsNonPowerOfTwoTextures())
        {
            // Without non power of two support, only power of two textures repeat;
            // other sizes are clamped to the edge
            if (!isPowerOfTwo(bitmap.getWidth()) || !isPowerOfTwo(bitmap.getHeight()))
            {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            else
            {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            }
        }

        // (actually populates this texture id with the bitmap)
        android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        // The check comes before setId, so a failed upload throws and leaves the texture with its
        // previous ID.
        openGLErrorTracker.checkForErrorsAndThrowExceptionIfFound();

        // The previous ID is kept so it can be freed once the texture points at the new one.
        int existingTextureId = texture.getId();

        texture.setId(textureId);

        this.textureIdOwners.put(textureId, new WeakReference<>(texture));

        // If we're regenerating the texture, we need to deallocate the old
        if (existingTextureId > 0 && existingTextureId != textureId)
        {
            WeakReference<Texture> existingTextureReference = this.textureIdOwners.get(existingTextureId);
            // Example: the texture had ID 3 and now has 7. ID 3 is deleted and unmapped if its
            // entry is missing, collected or points to this texture; it is left alone if another
            // live texture owns it.
            if (existingTextureReference == null
                || existingTextureReference.get() == null
                || existingTextureReference.get() == texture)
            {
                GLUtils.deleteTexture(existingTextureId);
                this.textureIdOwners.remove(existingTextureId);
            }
        }

        if (onTextureSetupFinished != null)
        {
            // Runs on the GL thread, after the upload and the ID swap.
            onTextureSetupFinished.run(texture);
        }
    }

    private boolean supportsNonPowerOfTwoTextures()
    {
        // The first call needs a current GL context; later calls return the cached answer.
        if (this.supportsNonPowerOfTwoTextures == null) {
            String glExtensionString = GLES20.glGetString(GLES20.GL_EXTENSIONS);

            boolean supports = false;
            for (String extensionString : NonPowerOfTwoGLExtensions)
            {
                if (glExtensionString.indexOf(extensionString) != -1)
                {
                    supports = true;
                    break;
                }
            }

            supportsNonPowerOfTwoTextures = supports;
        }

        return supportsNonPowerOfTwoTextures;
    }

    // Dependency injection

    @SuppressWarnings("unused")
    public void setAssetHelper(AssetHelper instance)
    {
        this.assetHelper = instance;
    }

    @SuppressWarnings("unused")
    public void setGLThreadManager(SpecialThreadManager instance)
    {
        this.glThreadManager = instance;
    }

    @SuppressWarnings("unused")
    public void setOpenGLAssetManager(OpenGLAssetManager instance)
    {
        this.openGLAssetManager = instance;
    }

    @SuppressWarnings("unused")
    public void setOpenGLErrorTracker(OpenGLErrorTracker instance)
    {
        this.openGLErrorTracker = instance;
    }

    @SuppressWarnings("unused")
    public void setAppContext(Context instance)
    {
        this.appContext = instance;
    }

    @SuppressWarnings("unused")
    public void setAnalytics(Analytics instance)
    {
        this.analytics = instance;
    }

    @SuppressWarnings("unused")
    public void setAppConfig(AppConfig instance)
    {
        this.appConfig = instance;
    }

    private boolean isPowerOfTwo(int n)
    {
        // Clearing the lowest set bit leaves zero only for powers of two: 256 & 255 is 0, giving
        // true; 384 & 383 is 256, giving false. 0 and negative numbers give false.
        return n > 0 && ((n & (n - 1)) == 0);
    }
}
