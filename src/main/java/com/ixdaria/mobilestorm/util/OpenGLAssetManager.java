package com.ixdaria.mobilestorm.util;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.shaders.ShaderProgram;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps weak references to every OpenGLAssetLoader and, on each GL surface after the first (a new
 * GL context; all GL objects of the old one are gone), asks them in registration order to
 * re-create their GL objects. "OpenGLSurfaceCreated" is posted synchronously on the GL thread, so
 * the reload runs there before the next frame.
 */
public class OpenGLAssetManager {
    private static final Logger logger = LoggerFactory.getLogger(OpenGLAssetManager.class.getSimpleName());

    private final List<WeakReference<OpenGLAssetLoader>> assetLoaders = new ArrayList<>();
    private NotificationCenter notificationCenter;
    private int surfacesCreated;

    public OpenGLAssetManager() {
        // Registered first: ShaderProgramLoader, TextureLoader and every TexturedQuad use this
        // object in their constructors.
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        this.notificationCenter.addObserver(this, "onOpenGLSurfaceCreated", "OpenGLSurfaceCreated");
    }

    public void registerAssetLoader(OpenGLAssetLoader assetLoader) {
        synchronized (this.assetLoaders) {
            this.assetLoaders.removeIf(reference -> reference.get() == null);
            this.assetLoaders.add(new WeakReference<>(assetLoader));
        }
    }

    public void onOpenGLSurfaceCreated(Notification notification) {
        ++this.surfacesCreated;

        // The first surface creates everything from scratch; nothing to reload.
        if (this.surfacesCreated == 1) {
            return;
        }

        reloadOpenGLAssets();
    }

    private void reloadOpenGLAssets() {
        List<OpenGLAssetLoader> liveLoaders = new ArrayList<>();

        synchronized (this.assetLoaders) {
            this.assetLoaders.removeIf(reference -> reference.get() == null);

            for (WeakReference<OpenGLAssetLoader> reference : this.assetLoaders) {
                OpenGLAssetLoader assetLoader = reference.get();

                if (assetLoader != null) {
                    liveLoaders.add(assetLoader);
                }
            }
        }

        logger.debug("Reloading OpenGL assets of {} loaders", liveLoaders.size());

        // The program in use belonged to the old context.
        ShaderProgram.deactivateAll();

        for (OpenGLAssetLoader assetLoader : liveLoaders) {
            assetLoader.reloadOpenGLAssets();
        }
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
