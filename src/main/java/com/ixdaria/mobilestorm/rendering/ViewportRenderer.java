/*
 * Serves as the GLSurfaceView renderer for a Viewport. On surface creation it records the current
 * thread as the GL thread and sets the fixed GL state. On a surface change it passes the size to
 * the Viewport, then refreshes the app window information on the UI thread. On each frame it runs
 * queued GL-thread tasks, advances animations, renders and reports to the frame observers. Frames
 * are requested on demand through the injected RenderController, which is prompted when a task is
 * posted, while animations are active, and until the first-frame notification has gone out.
 */
package com.ixdaria.mobilestorm.rendering;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppWindow;
import com.ixdaria.android.AppWindowChangeObserver;
import com.ixdaria.android.SpecialThreadManager;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.RenderController;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.util.FrameObserver;
import com.ixdaria.mobilestorm.util.OpenGLErrorTracker;
import com.ixdaria.notification.NotificationCenter;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewportRenderer implements GLSurfaceView.Renderer {

    private final SpecialThreadManager glThreadManager;
    private AppCompatActivity mainActivity;
    private NotificationCenter notificationCenter;

    private OpenGLErrorTracker errorTracker;

    private boolean openGLInitialized;
    /**
     * Incremented only in onDrawFrame; volatile so that callers of getFramesRendered on other
     * threads see the latest count.
     */
    private volatile long framesRendered;

    private List<FrameObserver> frameObservers;

    private boolean firstFrameRenderedNotificationSent;
    /**
     * Tracks whether the previous frame was continuous, so the frame observers can tell when two
     * frames in a row were continuous.
     */
    private boolean previousFrameContinuous;

    // We may not have a scene or viewport yet when the ViewportRenderer is initially created
    private Viewport viewport;
    private Scene scene;
    private RenderController renderController;

    private static final Logger logger = LoggerFactory.getLogger("ViewportRenderer");

    public ViewportRenderer() {

        // These fields are filled by name through the dependency injector rather than through
        // constructor arguments.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "FrameObservers", "frameObservers");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "Scene", "scene");
        DependencyInjector.requestInjection(this, "RenderController", "renderController");

        glThreadManager = new SpecialThreadManager();
        DependencyInjector.registerObject(glThreadManager, "GLThreadManager");
        // Posting a task for the GL thread also asks for a frame, so onDrawFrame runs and drains
        // the queue.
        glThreadManager.setOnTaskPostedCallback(this::requestRenderIfPossible);

        openGLInitialized = false;
        framesRendered = 0;
        firstFrameRenderedNotificationSent = false;
        previousFrameContinuous = false;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // This always operates on the GL thread, so tasks posted for the GL thread are run here.
        glThreadManager.runPendingTasksFromSpecialThread();

        viewport.updateAnimations();
        viewport.render();

        ++framesRendered;

        // The notification goes out after the second frame. Frame 1 leaves framesRendered at 1;
        // frame 2 brings it to 2 and posts on the main looper.
        if ((framesRendered > 1) && !firstFrameRenderedNotificationSent) {
            AndroidUtils.runOnMainLooper(() -> notificationCenter.postNotification("FirstFrameRendered", null));
            firstFrameRenderedNotificationSent = true;
        }

        boolean activeAnimations = scene.hasActiveAnimations();
        boolean continuous = ((renderController != null) && renderController.isRenderingContinuously()) || activeAnimations;
        // True only when both this frame and the previous one were continuous. On the first frame
        // of a new animation the observers get false, and on the next frame they get true.
        boolean renderedLastFrameContinuously = continuous && previousFrameContinuous;
        previousFrameContinuous = continuous;
        for (FrameObserver observer : frameObservers) {
            observer.onFrameRendered(framesRendered, renderedLastFrameContinuously);
        }

        // Keep requesting the next frame while animations are active, or until the first frame
        // notification has been sent.
        if (activeAnimations || !firstFrameRenderedNotificationSent) {
            requestRenderIfPossible();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        logger.trace("ViewportRenderer.onSurfaceChanged({},{})", width, height);
        // Runs on the GL thread, which updateViewport needs for its glViewport call.
        viewport.setDimensions(width, height);
        mainActivity.runOnUiThread(() -> {
            // When the viewport changes (and this is the first chance we get to set android properties as it can change
            // in different orientations) set the app window info and post a notification to all observers
            AppWindow window = AppWindow.fromActivity(mainActivity);
            AndroidUtils.setMainActivityAppWindow(window);
            DependencyInjector.registerObject(window, "AppWindow");

            // ObjectSpaceHelper is updated before the other observers
            ((AppWindowChangeObserver)DependencyInjector.getObjectWithGlobalId("ObjectSpaceHelper")).onAppWindowChanged(window);

            // Ensure all of these updates to the scene get packaged up and operate on the GL thread.
            scene.startTransaction();
            {
                List<AppWindowChangeObserver> observers = DependencyInjector.getObjectWithGlobalId("AppWindowChangeObservers");
                for (AppWindowChangeObserver awObserver : observers) {
                    awObserver.onAppWindowChanged(window);
                }
            }
            scene.commitTransaction();

            // Asks Android to dispatch the window insets again, since a new orientation may change
            // the safe area that Viewport waits for.
            View view = mainActivity.findViewById(android.R.id.content);
            if (view != null)
                ViewCompat.requestApplyInsets(view);
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        logger.trace("ViewportRenderer.onSurfaceCreated");
        // From here on, glThreadManager runs posted tasks on this thread inside onDrawFrame.
        this.glThreadManager.setSpecialThread(Thread.currentThread());

        // A new surface restarts the frame count, so the first-frame notification is sent again.
        framesRendered = 0;
        firstFrameRenderedNotificationSent = false;
        previousFrameContinuous = false;

        GLES20.glClearColor(viewport.getClearColor().getX(), viewport.getClearColor().getY(), viewport.getClearColor().getZ(), 1.0f);

        GLES20.glEnable(GLES20.GL_CULL_FACE);   // Always enable
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Set the blend function to allow transparent objects
        GLES20.glEnable(GLES20.GL_BLEND);
        // Blends each source fragment by its own alpha. With alpha 0.25, the result is 25% source
        // and 75% of what is already drawn.
        GLES20.glBlendFunc (GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Sent on every surface creation, while OpenGLInitialized below is sent only once per
        // renderer.
        notificationCenter.postNotification("OpenGLSurfaceCreated", null);

        if (!openGLInitialized) {
            notificationCenter.postNotification("OpenGLInitialized", null);
            openGLInitialized = true;
        }
    }

    /**
     * Clears the frame state so that isActive returns false until a new surface has drawn two
     * frames.
     */
    public void onSurfaceDestroyed() {
        logger.trace("ViewportRenderer.onSurfaceDestroyed");
        framesRendered = 0;
        firstFrameRenderedNotificationSent = false;
        previousFrameContinuous = false;
    }

    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setFrameObservers(List<FrameObserver> frameObservers) { this.frameObservers = frameObservers; }

    /**
     * True once GL has been initialised and the current surface has drawn at least two frames.
     */
    public boolean isActive() {
        return openGLInitialized && firstFrameRenderedNotificationSent;
    }

    public void setMainActivity(AppCompatActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    /**
     * Does nothing until a RenderController has been injected or set.
     */
    private void requestRenderIfPossible() {
        if (renderController != null) {
            renderController.requestRender();
        }
    }

    public void setRenderController(RenderController renderController) {
        this.renderController = renderController;
    }

    public long getFramesRendered() {
        return framesRendered;
    }
}
