/*
 * Wraps an OpenGL ES 2 surface. It hands drawing to the injected viewport renderer, turns raw
 * touches and gesture-detector callbacks into TouchEvent objects sent to every injected touch
 * handler, and chooses the GL render mode. Setup requests injection of the renderer, handlers and
 * scene, then passes the renderer to setRenderer at once, so the renderer must be available for
 * injection when the view is constructed. The render mode follows the global
 * MobileStorm.ActiveRenderMode unless continuous rendering is forced, and the chosen mode is
 * cached in a volatile flag.
 */
package com.ixdaria.mobilestorm;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventHandler;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.rendering.ViewportRenderer;
import com.ixdaria.mobilestorm.scenegraph.Scene;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own gesture and double-tap listener, and as the RenderController that other code
 * reaches through the injector.
 */
public class MobileStormSurfaceView extends GLSurfaceView implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, RenderController {
    private final static Logger logger = LoggerFactory.getLogger("MobileStormSurfaceView");

    protected Scene scene;
    private List<TouchEventHandler> touchEventHandlers;
    private GestureDetector gestureDetector;
    private ViewportRenderer viewportRenderer;
    /**
     * When true, refreshRenderMode picks continuous mode whatever the global mode says.
     */
    private boolean forceContinuousRendering;
    /**
     * Volatile so a read from another thread sees the latest mode chosen by refreshRenderMode.
     */
    private volatile boolean renderingContinuously;

    public MobileStormSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context);
    }

    public MobileStormSurfaceView(Context context) {
        super(context);

        setup(context);
    }

    private void setup(Context context) {
        this.touchEventHandlers = new ArrayList<>();

        // Registered under both its own class name and the RenderController interface name;
        // Animator asks for the latter and so gets this view.
        DependencyInjector.registerObject(this, MobileStormSurfaceView.class.getSimpleName());
        DependencyInjector.registerObject(this, RenderController.class.getSimpleName());

        DependencyInjector.requestInjection(this, "MainViewportRenderer", "viewportRenderer");
        DependencyInjector.requestInjection(this, "TouchEventHandlers", "touchEventHandlers");
        DependencyInjector.requestInjection(this, Scene.class);

        // Requests an OpenGL ES 2.0 context; GLSurfaceView requires this before setRenderer.
        setEGLContextClientVersion(2);

        // 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        setRenderer(this.viewportRenderer);

        // Asks GLSurfaceView to keep the EGL context, and with it loaded GL resources, across
        // pause where the device allows it.
        setPreserveEGLContextOnPause(true);

        // Must come after setRenderer, because GLSurfaceView's setRenderMode needs a renderer set
        // first.
        refreshRenderMode();

        this.gestureDetector = new GestureDetector(context, this);
        this.gestureDetector.setOnDoubleTapListener(this);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // When a gesture callback below reports that a handler consumed the event, the raw event
        // is not dispatched a second time.
        if (this.gestureDetector.onTouchEvent(event)) {
            return true;
        }

        TouchEventType eventType = TouchEventType.None;

        // Masking strips the pointer index, so both a first finger and any further finger touching
        // down map to Down.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            eventType = TouchEventType.Down;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            eventType = TouchEventType.Move;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // A finger lifting, a cancelled gesture and a secondary finger lifting all become Up;
            // any other action stays None and is still dispatched.
            eventType = TouchEventType.Up;
        }

        TouchEvent touchEvent = new TouchEvent(eventType, event, null, 0f, 0f);
        boolean eventConsumed = onTouchEventInternal(touchEvent);

        // The initial down is always claimed so Android keeps sending this view the rest of the
        // gesture, even when no handler wanted it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }

        return eventConsumed;
    }

    private boolean onTouchEventInternal(final TouchEvent event) {
        boolean eventConsumed = false;

        // Every handler sees the event even after another has consumed it; the result is true if
        // any of them did.
        for (TouchEventHandler touchEventHandler : this.touchEventHandlers) {
            if (touchEventHandler.onTouchEvent(event)) {
                eventConsumed = true;
            }
        }

        return eventConsumed;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        return onTouchEventInternal(new TouchEvent(TouchEventType.SingleTapConfirmed, e, null, 0f, 0f));
    }

    @Override
    public boolean onDoubleTapEvent(final MotionEvent e) {
        return onTouchEventInternal(new TouchEvent(TouchEventType.DoubleTap, e, null, 0f, 0f));
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        // Dispatches nothing here; double taps reach handlers through onDoubleTapEvent, which
        // fires for each event inside the double tap.
        return false;
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        return onTouchEventInternal(new TouchEvent(TouchEventType.Down, e, null, 0f, 0f));
    }

    @Override
    public void onShowPress(final MotionEvent e) {
        onTouchEventInternal(new TouchEvent(TouchEventType.ShowPress, e, null, 0f, 0f));
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        return onTouchEventInternal(new TouchEvent(TouchEventType.SingleTapUp, e, null, 0f, 0f));
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        return onTouchEventInternal(new TouchEvent(TouchEventType.Scroll, e1, e2, distanceX, distanceY));
    }

    @Override
    public void onLongPress(MotionEvent e) {
        onTouchEventInternal(new TouchEvent(TouchEventType.LongPress, e, null, 0f, 0f));
    }

    @Override
    public boolean onFling(final MotionEvent motionEventDown, final MotionEvent motionEventMove, final float velocityX, final float velocityY) {
        // The tiny offset keeps the ratio below from dividing by zero: a fling with velocityX 0
        // and velocityY 800 gives 800 / 0.00001, far above 1, so it is a swipe candidate. Handlers
        // receive these adjusted values.
        float velocityX2 = velocityX + 0.00001f;
        float velocityY2 = velocityY + 0.00001f;

        // A swipe candidate moves faster along the y-axis than along the x-axis.
        if (Math.abs(velocityY2) / Math.abs(velocityX2) > 1.0f) {

            // It's considered to be a "swipe" if it ended within maxSwipeDeviationPercentOfViewportWidth
            // of the display width from its start location on the x-axis.
            float maxSwipeDeviationPercentOfViewportWidth = 0.05f;
            float xAxisSpatialDistance = Math.abs(motionEventMove.getX() - motionEventDown.getX());
            // Sideways drift as a fraction of screen width: 30 px on a 1080 px display is about
            // 0.028, within the 0.05 limit, so the fling counts as a swipe.
            float distancePercentageOfViewportWidth = xAxisSpatialDistance / AndroidUtils.getDisplayMetrics().widthPixels;

            if (distancePercentageOfViewportWidth <= maxSwipeDeviationPercentOfViewportWidth) {
                // Is it up or down?
                if (velocityY2 < 0.0f) {
                    // We're moving "up" in screen space
                    return onTouchEventInternal(new TouchEvent(TouchEventType.SwipeUp, motionEventDown, motionEventMove, velocityX2, velocityY2));
                } else {
                    return onTouchEventInternal(new TouchEvent(TouchEventType.SwipeDown, motionEventDown, motionEventMove, velocityX2, velocityY2));
                }
            }
        }
        // Reached for mostly horizontal flings, and for vertical ones that drifted too far
        // sideways.
        return onTouchEventInternal(new TouchEvent(TouchEventType.Fling, motionEventDown, motionEventMove, velocityX2, velocityY2));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks for a frame right away, so that in on-demand mode the resumed surface is drawn
        // without waiting for another request.
        this.requestRender();
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        super.surfaceCreated(holder);

        if (logger.isTraceEnabled()) {
            logger.trace("MobileStormSurfaceView.surfaceCreated");
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        super.surfaceDestroyed(holder);

        // Runs after GLSurfaceView has done its own teardown for the lost surface.
        this.viewportRenderer.onSurfaceDestroyed();

        if (logger.isTraceEnabled()) {
            logger.trace("MobileStormSurfaceView.surfaceDestroyed");
        }
    }

    public void setViewportRenderer(ViewportRenderer viewportRenderer) {
        this.viewportRenderer = viewportRenderer;
    }

    public void setTouchEventHandlers(List<TouchEventHandler> touchEventHandlers) {
        this.touchEventHandlers = touchEventHandlers;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }


    /***
     * Returns a boolean value indicating whether the viewport renderer is active.
     *
     * @return <code>true</code> if the rendering process is active, otherwise <code>false</code>.
     */
    public boolean isRenderingActive() {
        return this.viewportRenderer.isActive();
    }

    /***
     * Sets a value indicating whether the surface should force continuous rendering cycles. Setting
     * <code>true</code> will force a continuous rendering cycle even when {@link MobileStorm#ActiveRenderMode}
     * indicates otherwise. Note that this change will always trigger an immediate call to {@link #refreshRenderMode()}.
     *
     * @param forceContinuousRendering    A boolean value indicating whether the surface should force continuous render cycles.
     */
    @Override
    public void setForceContinuousRendering(final boolean forceContinuousRendering) {
        this.forceContinuousRendering = forceContinuousRendering;

        refreshRenderMode();
    }

    /***
     * Returns a boolean value indicating whether the surface is forcing continuous rendering cycles.
     *
     * @return A boolean value indicating whether  the surface is forcing continuous rendering cycles.
     */
    public boolean isForceContinuousRendering() {
        return this.forceContinuousRendering;
    }

    @Override
    public void refreshRenderMode() {
        int android_RenderMode;
        // Continuous wins if either the global mode or the local force flag asks for it; only
        // ON_DEMAND with no force makes the view wait for requests.
        if (MobileStorm.ActiveRenderMode == RenderMode.CONTINUOUS || this.forceContinuousRendering) {
            android_RenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        } else {
            android_RenderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY;
        }

        // Updated before the mode is applied; isRenderingContinuously reads only this flag.
        this.renderingContinuously = android_RenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;

        setRenderMode(android_RenderMode);

        if (android_RenderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
            // On-demand mode draws nothing until asked, so one frame is requested right after
            // switching to it.
            requestRender();
        }
    }

    @Override
    public boolean isRenderingContinuously() {
        return (this.renderingContinuously);
    }
}
