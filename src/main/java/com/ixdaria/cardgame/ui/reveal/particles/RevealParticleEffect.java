package com.ixdaria.cardgame.ui.reveal.particles;

import android.graphics.PointF;
import android.view.ViewGroup;

/**
 * A particle effect played around a reveal's focal point.
 */
public interface RevealParticleEffect {

    void install(ViewGroup particleRoot, PointF focalPoint, float focalAreaWidthPx, float focalAreaHeightPx);

    /**
     * Ends any new spawning. Particles already alive play out their lifetime.
     */
    void stopEmitting(ViewGroup particleRoot);
    /**
     * The longest time, in ms, that any particle of this effect lives.
     */
    long getMaxParticleLifetimeMillis();

    /** Milliseconds to wait before installing this effect. Defaults to 0
     *  (install immediately). */
    default long getInstallDelayMillis() { return 0; }
}
