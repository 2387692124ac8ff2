/*
 * Launches a one-shot ring of particles that glide from the focal point out to evenly spaced
 * points on a circle. They are born one after another, so the ring fills clockwise from the top.
 * install builds every particle up front and hands them to a ParticleEngineView added to the root,
 * so nothing is left emitting.
 */
package com.ixdaria.cardgame.ui.reveal.particles;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.ixdaria.android.AndroidUtils;

import java.util.List;

public class RadialBurstParticleEffect implements RevealParticleEffect {

    private final int particleCount;
    private final List<ParticleImage> particleImages;
    private final float radiusPx;
    private final float radiusJitter;
    private final long durationMs;
    private final float particleSizePx;
    private final float particleSizeJitter;

    /**
     * Defaults are 16 particles, ±15% radius and size jitter, 1000 ms per particle and 24 dp
     * sprites; radius 0 leaves the radius to install.
     */
    public RadialBurstParticleEffect() {
        this(16, ParticleImage.sparks(new int[]{Color.rgb(255, 242, 179)}), 0f, 0.15f, 1000L, AndroidUtils.dpToPx(24f), 0.15f);
    }

    public RadialBurstParticleEffect(int particleCount, List<ParticleImage> particleImages,
                                     float radiusPx, float radiusJitter, long durationMs,
                                     float particleSizePx, float particleSizeJitter) {
        this.particleCount = particleCount;
        this.particleImages = particleImages;
        this.radiusPx = radiusPx;
        this.radiusJitter = radiusJitter;
        this.durationMs = durationMs;
        this.particleSizePx = particleSizePx;
        this.particleSizeJitter = particleSizeJitter;
    }

    @Override
    public long getMaxParticleLifetimeMillis() {
        // The last particle is born about durationMs after the first and then lives durationMs, so
        // twice the duration bounds the effect. With 16 particles and 1000 ms, a 1000/15 = 66 ms
        // stagger puts the last birth at 990 ms and its end at 1990 ms.
        return durationMs * 2;
    }

    @Override
    public void install(ViewGroup root, PointF focalPoint, float width, float height) {
        if (particleCount <= 0) return;

        List<ParticleImage> images = (particleImages != null && !particleImages.isEmpty()) ? particleImages : ParticleImage.sparks();

        // A non-positive radiusPx falls back to the larger focal-area side; for 300 by 200 px and
        // 0.15 jitter, the base is 300 and end radii land between 255 and 345 px.
        float baseRadius = radiusPx > 0 ? radiusPx : Math.max(width, height);
        float maxJitterPx = baseRadius * radiusJitter;
        float maxSizeJitterPx = particleSizePx * particleSizeJitter;

        // A single particle gets no stagger, which also avoids dividing by zero; integer division
        // may round the step down.
        long staggerMs = (particleCount > 1) ? durationMs / (particleCount - 1) : 0;

        ParticleEngineView engineView = ParticleEngineView.addTo(root);
        long now = SystemClock.uptimeMillis();

        for (int i = 0; i < particleCount; i++) {
            // Subtracting π/2 starts at the top because screen y grows downward; i = 4 of 16 gives
            // 0 radians, straight right.
            double angle = (2.0 * Math.PI * i / particleCount) + (-Math.PI / 2.0);
            float endRadius = baseRadius + randomRange(maxJitterPx);

            ParticleEngineView.Particle p = new ParticleEngineView.Particle();
            p.bitmap = images.get(i % images.size()).getBitmap();
            p.birthTimeMs = now + i * staggerMs;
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
            p.explicitSizePx = particleSizePx + randomRange(maxSizeJitterPx);

            engineView.addParticle(p);
        }
    }

    /**
     * There is nothing to stop, because install adds every particle at once.
     */
    @Override
    public void stopEmitting(ViewGroup root) {
        // no-op
    }

    private static float randomRange(float maxAbsolute) {
        // Returns a uniform value in [-maxAbsolute, maxAbsolute); zero, negative or NaN bounds
        // give 0, since the negated comparison also catches NaN.
        if (!(maxAbsolute > 0)) return 0;
        return (float) ((Math.random() * 2.0 - 1.0) * maxAbsolute);
    }
}
