/*
 * Drives the rendering engine in a Robolectric JVM the way a device would. setUp builds the
 * engine's objects through the dependency injector, registers the host objects it looks up, then
 * calls the renderer's surface-created and surface-changed callbacks and idles the main looper.
 * Each test adds a textured quad to the scene inside a transaction and advances time with
 * drawFrames, which alternates one renderer frame with 16 ms of main-looper time so that posted
 * work and animations progress together. The GL shadow supplies an extension string and buffer
 * names. The tests check the first-frame notification, an animation running to completion, and ray
 * hit testing through the viewport.
 */
package com.ixdaria.mobilestorm;

import android.opengl.GLES20;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;

import com.ixdaria.android.AppWindowChangeObserver;
import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.rendering.ViewportRenderer;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine driven as a device drives it: the test is the GL thread and calls the real
 * ViewportRenderer's surface and frame callbacks while the looper clock advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class, shadows = MobileStormEngineTest.DeviceGLES20.class)
public class MobileStormEngineTest {

    /** The next test's application starts in a new process: nothing registered stays. */
    @After
    public void endProcess() {
        // Without this, the next test's createObjects and registerObject calls would run against
        // objects left over from this one.
        DependencyInjector.reset();
    }

    /** What a device's GL driver answers where Robolectric's GL shadow gives nothing. */
    @Implements(GLES20.class)
    public static class DeviceGLES20 extends ShadowGLES20 {
        /**
         * Shared by every call in the JVM and only ever incremented before use, so the first name
         * handed out is 1 and no generated name is 0.
         */
        private static int bufferNames;

        /**
         * Answers GL_EXTENSIONS with a single extension name and every other query with the same
         * version string.
         */
        @Implementation
        protected static String glGetString(int name) {
            return (name == GLES20.GL_EXTENSIONS) ? "GL_OES_texture_npot" : "OpenGL ES 2.0";
        }

        @Implementation
        protected static void glGenBuffers(int n, int[] buffers, int offset) {
            // Fills n slots from offset with fresh names; e.g. n = 2 after three earlier names
            // writes 4 and 5.
            for (int i = 0; i < n; i++) {
                buffers[offset + i] = ++bufferNames;
            }
        }
    }

    /**
     * The surface size given to onSurfaceChanged; the hit test aims at its centre, (240, 400).
     */
    static final int Width = 480;
    static final int Height = 800;

    Scene scene;
    Texture texture;
    Viewport viewport;
    ViewportRenderer renderer;

    @Before
    public void setUp() {
        // The viewport and renderer lookups below come after this call and after the scene is
        // registered.
        MobileStormObjectFactory.createObjects();
        scene = new Scene();
        DependencyInjector.registerObject(scene, "Scene");

        // The host's part: the activity, the window observers and the safe area.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DependencyInjector.registerObject(activity, "MainActivity");
        DependencyInjector.registerObject((AppWindowChangeObserver) window -> { }, "ObjectSpaceHelper");
        DependencyInjector.registerObject(new ArrayList<AppWindowChangeObserver>(), "AppWindowChangeObservers");
        SafeArea safeArea = new SafeArea();
        safeArea.setInsetsPx(Insets.NONE);

        viewport = DependencyInjector.getObjectWithGlobalId("MainViewport");
        renderer = DependencyInjector.getObjectWithGlobalId("MainViewportRenderer");
        viewport.onSafeAreaChanged(safeArea);
        // Same order a surface view uses: created, then changed with the size; the GL and config
        // arguments are null because the renderer is called directly.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, Width, Height);
        // Runs main-thread work posted by the two callbacks before any test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A card-sized textured quad on a node 5 units in front of the camera. */
    TexturedQuad addQuad(SceneNode[] node) {
        TextureLoader textureLoader = DependencyInjector.getObjectWithClass(TextureLoader.class);
        // Kept in a field so a test can read the id it gets once uploaded.
        texture = textureLoader.loadTextureFromImageResource(R.drawable.turn_highlight, "turn_highlight", null);
        TexturedQuad quad = new TexturedQuad();
        quad.setFrontTexture(texture);
        quad.setWidth(1.0f);
        quad.setHeight(1.4f);

        // Creating the child, moving it to z = -5 and attaching the quad happen as one
        // transaction.
        scene.runInTransaction(() -> {
            node[0] = scene.getRootSceneNode().createChild();
            node[0].translateTo(0, 0, -5);
            node[0].addSceneObject(quad);
        });
        return quad;
    }

    void drawFrames(int count) {
        // Each round renders one frame, then advances the looper clock 16 ms; drawFrames(10)
        // covers 160 ms of looper time, drawFrames(50) 800 ms.
        for (int i = 0; i < count; i++) {
            renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void texturedQuadsRenderTheirFrames() {
        SceneNode[] node = new SceneNode[1];
        addQuad(node);
        List<String> posted = new ArrayList<>();
        com.ixdaria.notification.NotificationCenter notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        // Registered before any frame is drawn so the first frame's notification is not missed.
        notificationCenter.addObserver(notification -> posted.add(notification.getName()), "FirstFrameRendered");

        drawFrames(3);

        // Three frames still give exactly one notification, so it is posted once rather than per
        // frame.
        assertEquals(List.of("FirstFrameRendered"), posted);
        // The texture was uploaded on the GL thread and the node was drawn with a model-view matrix.
        assertNotEquals(0, texture.getId());
        // Element 15 is the bottom-right term of the 4x4 matrix, which is 1 for an affine
        // transform, so non-zero shows a matrix was computed for the node.
        assertNotEquals(0f, node[0].getModelViewMatrix()[15], 0f);
    }

    @Test
    public void aPositionAnimationRunsToItsEndAndFinishes() {
        SceneNode[] node = new SceneNode[1];
        addQuad(node);
        boolean[] finished = new boolean[1];
        Animation[] animation = new Animation[1];
        // The animation is created inside a transaction; the checks below expect xPos strictly
        // between 0 and 2 after 160 ms of looper time and exactly 2 after 800 ms.
        scene.runInTransaction(() -> animation[0] = node[0].animate("xPos", 2.0f, 0.5f));
        animation[0].afterFinished(() -> finished[0] = true);

        drawFrames(10);
        assertTrue(node[0].getxPos() > 0f && node[0].getxPos() < 2.0f);
        assertTrue(!finished[0]);

        drawFrames(40);
        assertTrue(finished[0]);
        assertEquals(2.0f, node[0].getxPos(), 0f);
        // Once finished, the animation is no longer counted as active by the scene.
        assertTrue(!scene.hasActiveAnimations());
    }

    @Test
    public void aTouchAtANodeHitsItAndATouchBesideItDoesNot() {
        SceneNode[] node = new SceneNode[1];
        TexturedQuad quad = addQuad(node);
        drawFrames(2);

        // A ray from the surface centre runs along the camera's view, so it meets the quad at the
        // node's distance of 5.
        SceneObjectHit hit = scene.getFirstHitSceneObject(viewport.rayFromPoint(Width / 2f, Height / 2f));
        assertSame(quad, hit.getSceneObject());
        assertEquals(5.0f, hit.getRayLength(), 0.01f);

        // 150 pixels right of centre is outside the 1-unit-wide quad, so nothing is hit and the
        // result is null.
        assertNull(scene.getFirstHitSceneObject(viewport.rayFromPoint(Width / 2f + 150, Height / 2f)));
    }
}
