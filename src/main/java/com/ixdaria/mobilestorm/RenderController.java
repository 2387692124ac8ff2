package com.ixdaria.mobilestorm;

/**
 * Render-mode control used by code outside the view, such as Animator; MobileStormSurfaceView
 * registers itself as this.
 */
public interface RenderController {
    void setForceContinuousRendering(boolean forceContinuousRendering);

    void refreshRenderMode();

    boolean isRenderingContinuously();

    /**
     * This is just a passthrough/convenience method to the {@link android.opengl.GLSurfaceView} method of the same signature.
     */
    void requestRender();
}
