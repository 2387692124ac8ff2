/*
 * Fires one ring of particles that all leave the focal point at the same instant, decelerate
 * outward to evenly spaced points on a circle and fade as they go. install computes radius and
 * jitter once, creates every particle immediately and adds them to a ParticleEngineView on the
 * root. The configurable install delay is reported through getInstallDelayMillis.
 */
package com.ixdaria.cardgame.ui.reveal.particles;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.ixdaria.android.AndroidUtils;

import java.util.List;

public class SingleCircleParticleEffect implements RevealParticleEffect {

    private final int particleCount;
    private final List<ParticleImage> particleImages;
    private final float radiusPx;
    private final float radiusJitter;
    private final long durationMs;
    private final float particleSizePx;
    private final float particleSizeJitter;
    private final long installDelayMs;

    public SingleCircleParticleEffect() {
        // Defaults are 16 particles, ±15% radius and size jitter, 1000 ms life, 24 dp sprites and
        // no install delay; radius 0 defers the radius to install.
        this(16, ParticleImage.sparks(new int[]{Color.rgb(255, 242, 179)}), 0f, 0.15f, 1000L, AndroidUtils.dpToPx(24f), 0.15f, 0L);
    }

    public SingleCircleParticleEffect(int particleCount, List<ParticleImage> particleImages,
                                      float radiusPx, float radiusJitter, long durationMs,
                                      float particleSizePx, float particleSizeJitter,
                                      long installDelayMs) {
        this.particleCount = particleCount;
        this.particleImages = particleImages;
        this.radiusPx = radiusPx;
        this.radiusJitter = radiusJitter;
        this.durationMs = durationMs;
        this.particleSizePx = particleSizePx;
        this.particleSizeJitter = particleSizeJitter;
        this.installDelayMs = installDelayMs;
    }

    @Override
    public long getMaxParticleLifetimeMillis() {
        // Every particle shares one birth time, so a single duration bounds the whole effect.
        return durationMs;
    }

    @Override
    public long getInstallDelayMillis() {
        return installDelayMs;
    }

    @Override
    public void install(ViewGroup root, PointF focalPoint, float width, float height) {
        if (particleCount <= 0) return;

        List<ParticleImage> images = (particleImages != null && !particleImages.isEmpty()) ? particleImages : ParticleImage.sparks();

        // This falls back to the larger focal-area side when radiusPx is not positive; 400 by 250
        // px with 0.15 jitter yields end radii from 340 to 460 px.
        float baseRadius = radiusPx > 0 ? radiusPx : Math.max(width, height);
        float maxJitterPx = baseRadius * radiusJitter;
        float maxSizeJitterPx = particleSizePx * particleSizeJitter;

        ParticleEngineView engineView = ParticleEngineView.addTo(root);
        long now = SystemClock.uptimeMillis();

        for (int i = 0; i < particleCount; i++) {
            // With no offset, particle 0 heads straight right and the rest follow clockwise on
            // screen; 16 particles sit π/8 radians apart.
            double angle = (2.0 * Math.PI * i / particleCount);
            float endRadius = baseRadius + randomRange(maxJitterPx);

            ParticleEngineView.Particle p = new ParticleEngineView.Particle();
            // Images are used in turn; with 3 images and 16 particles, image 0 serves six of them.
            p.bitmap = images.get(i % images.size()).getBitmap();
            p.birthTimeMs = now;
            p.lifetimeMs = durationMs;

            p.tweenPosition = true;
            p.startX = focalPoint.x;
            p.startY = focalPoint.y;
            p.endX = focalPoint.x + (float) (Math.cos(angle) * endRadius);
            p.endY = focalPoint.y + (float) (Math.sin(angle) * endRadius);
            p.positionInterpolator = new DecelerateInterpolator();
            p.fadeStartMs = 0L;
            p.fadeDurationMs = durationMs;
            p.fadeInterpolator = new DecelerateInterpolator();
            // Size jitter is relative: 24 dp sprites with 0.15 jitter vary by up to 3.6 dp either
            // way.
            p.explicitSizePx = particleSizePx + randomRange(maxSizeJitterPx);

            engineView.addParticle(p);
        }
    }

    /**
     * Nothing to stop, since the whole ring exists from the moment of install.
     */
    @Override
    public void stopEmitting(ViewGroup root) {
        // no-op
    }

    private static float randomRange(float maxAbsolute) {
        // Gives a uniform offset in [-maxAbsolute, maxAbsolute), or 0 for non-positive or NaN
        // bounds.
        if (!(maxAbsolute > 0)) return 0;
        return (float) ((Math.random() * 2.0 - 1.0) * maxAbsolute);
    }
}
