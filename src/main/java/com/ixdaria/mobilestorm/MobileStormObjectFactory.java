/*
 * Builds the graphics subsystem's shared objects in one pass and publishes the key ones through
 * the dependency injector under string keys such as "AnimationTimeSource", "MainViewport" and
 * "MainViewportRenderer". The time source is registered before anything else. Animator's
 * constructor reads its time source right after requesting it, and the surface view passes its
 * injected renderer straight to setRenderer, so these registrations have to happen before those
 * objects are built.
 */
package com.ixdaria.mobilestorm;

import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.util.DebugHud;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.rendering.ViewportRenderer;
import com.ixdaria.mobilestorm.shaders.ShaderProgramLoader;
import com.ixdaria.mobilestorm.util.FramerateTracker;
import com.ixdaria.mobilestorm.util.GraphicsDebugHudProvider;
import com.ixdaria.mobilestorm.util.JankTracker;
import com.ixdaria.mobilestorm.util.ObjectSpaceMapper;
import com.ixdaria.mobilestorm.util.OpenGLAssetManager;
import com.ixdaria.mobilestorm.util.OpenGLErrorTracker;
import com.ixdaria.mobilestorm.util.RenderModeController;
import com.ixdaria.mobilestorm.util.TextureLoader;
import com.ixdaria.mobilestorm.util.wavefront.ModelLoader;

/***
 * Creates each of the primary objects for the mobile-storm project.
 */
public class MobileStormObjectFactory {
    public static void createObjects() {
        DependencyInjector.registerObject(new AnimationTimeSource(), "AnimationTimeSource");

        new RenderModeController();

        new OpenGLAssetManager();
        new ShaderProgramLoader();
        new TextureLoader();
        new ModelLoader();

        Viewport viewport = new Viewport();
        DependencyInjector.registerObject(viewport, "MainViewport");

        ViewportRenderer viewportRenderer = new ViewportRenderer();
        // The renderer gets its viewport before it is registered, so whoever is injected with
        // "MainViewportRenderer" receives it already wired to the main viewport.
        viewportRenderer.setViewport(viewport);
        DependencyInjector.registerObject(viewportRenderer, "MainViewportRenderer");

        new ObjectSpaceMapper();

        new OpenGLErrorTracker();
        new FramerateTracker();
        new JankTracker();

        if (AndroidDebugConstants.ShowDebugHud) {
            DebugHud.addProvider(new GraphicsDebugHudProvider());
        }
    }
}
