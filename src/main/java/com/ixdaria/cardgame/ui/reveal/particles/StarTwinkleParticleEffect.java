/*
 * Scatters stars over a disk around the focal point for as long as emission runs. install attaches
 * a custom spawner to a ParticleEngineView on the root, and each engine update turns elapsed time
 * into a whole number of new particles built by createParticle. Each star gets a random start in
 * the disk, a random drift, a sine scale amplitude and period, a jittered spin and a fade placed
 * at the end of its life. stopEmitting stops the spawners through the engine view saved at
 * install.
 */
package com.ixdaria.cardgame.ui.reveal.particles;

import android.graphics.PointF;
import android.view.ViewGroup;

import com.ixdaria.android.AndroidUtils;

import java.util.List;

public class StarTwinkleParticleEffect implements RevealParticleEffect {

    private final List<ParticleImage> particleImages;
    private final float birthRate;
    private final long lifetimeMs;
    private final float fieldSizePx;
    private final float particleScale;
    private final float particleScaleRange;
    private final long particleScalePeriodMs;
    private final long particleFadeDurationMs;
    private final float driftSpeedPx;
    private final float driftSpeedRangePx;
    private final float spinSpeed;
    private final float spinSpeedRange;

    private ParticleEngineView engineView;

    public StarTwinkleParticleEffect() {
        // Defaults are 20 stars per second, 1.6 s life, a 200 dp field, scale 0.4 with 0.2
        // amplitude over 1 s, a 600 ms fade, drift 30 ± 30 dp and spin π ± π.
        this(ParticleImage.sparks(), 20f, 1_600, AndroidUtils.dpToPx(200f), 0.4f, 0.2f, 1_000, 600, AndroidUtils.dpToPx(30f), AndroidUtils.dpToPx(30f), (float) Math.PI, (float) Math.PI);
    }

    public StarTwinkleParticleEffect(List<ParticleImage> particleImages, float birthRate, long lifetimeMs,
                                     float fieldSizePx, float particleScale, float particleScaleRange,
                                     long particleScalePeriodMs, long particleFadeDurationMs,
                                     float driftSpeedPx, float driftSpeedRangePx, float spinSpeed,
                                     float spinSpeedRange) {
        this.particleImages = particleImages;
        this.birthRate = birthRate;
        this.lifetimeMs = lifetimeMs;
        this.fieldSizePx = fieldSizePx;
        this.particleScale = particleScale;
        this.particleScaleRange = particleScaleRange;
        this.particleScalePeriodMs = particleScalePeriodMs;
        this.particleFadeDurationMs = particleFadeDurationMs;
        this.driftSpeedPx = driftSpeedPx;
        this.driftSpeedRangePx = driftSpeedRangePx;
        this.spinSpeed = spinSpeed;
        this.spinSpeedRange = spinSpeedRange;
    }

    @Override
    public long getMaxParticleLifetimeMillis() {
        return lifetimeMs;
    }

    @Override
    public void install(ViewGroup root, PointF focalPoint, float width, float height) {
        // A non-positive birth rate installs nothing, leaving engineView null so stopEmitting does
        // nothing.
        if (birthRate <= 0) return;

        List<ParticleImage> images = (particleImages != null && !particleImages.isEmpty()) ? particleImages : ParticleImage.sparks();
        float halfFieldPx = fieldSizePx / 2f;

        engineView = ParticleEngineView.addTo(root);
        engineView.addSpawner(new ParticleEngineView.Spawner() {
            // Starting at 1 spawns a star on the very first update instead of waiting for a full
            // interval to build up.
            private float spawnAccumulator = 1f;

            @Override
            public void update(ParticleEngineView engine, long nowMs, long elapsedMs) {
                // Fractional particles carry over between updates. At 20 per second and 16 ms
                // frames each update adds 0.32, so after the first star roughly every third or
                // fourth frame spawns one, and a long frame can spawn several at once.
                spawnAccumulator += birthRate * elapsedMs / 1000f;
                while (spawnAccumulator >= 1f) {
                    spawnAccumulator -= 1f;
                    engine.addParticle(createParticle(focalPoint, halfFieldPx, images, nowMs));
                }
            }
        });
    }

    private ParticleEngineView.Particle createParticle(PointF focalPoint, float halfFieldRadiusPx, List<ParticleImage> images, long nowMs) {
        // Picks an image uniformly; the cast floors into 0 to size - 1 because Math.random stays
        // below 1.
        ParticleImage image = images.get((int) (Math.random() * images.size()));

        ParticleEngineView.Particle p = new ParticleEngineView.Particle();
        p.bitmap = image.getBitmap();
        p.birthTimeMs = nowMs;
        p.lifetimeMs = lifetimeMs;

        double startAngle = Math.random() * 2.0 * Math.PI;
        // The square root of the uniform sample spreads starts evenly over the disk's area instead
        // of crowding the centre; since the radius is half of fieldSizePx, the field size acts as
        // a diameter.
        double startRadius = halfFieldRadiusPx * Math.sqrt(Math.random());
        p.startX = focalPoint.x + (float) (Math.cos(startAngle) * startRadius);
        p.startY = focalPoint.y + (float) (Math.sin(startAngle) * startRadius);

        double driftAngle = Math.random() * 2.0 * Math.PI;
        // The default 30 ± 30 dp gives drift speeds from 0 up to just under 60 dp.
        float driftSpeed = driftSpeedPx + randomRange(driftSpeedRangePx);
        p.velocityX = (float) (Math.cos(driftAngle) * driftSpeed);
        p.velocityY = (float) (Math.sin(driftAngle) * driftSpeed);

        p.scale = particleScale;
        p.scaleSineAmplitude = particleScaleRange;
        p.scaleSinePeriodMs = particleScalePeriodMs;

        // The fade is clamped to the lifetime and ends with it: 600 ms of a 1600 ms life starts
        // fading at 1000 ms. A zero or negative setting leaves the fade fields untouched.
        long fadeDurationMs = Math.max(0L, Math.min(particleFadeDurationMs, lifetimeMs));
        if (fadeDurationMs > 0L) {
            p.fadeStartMs = lifetimeMs - fadeDurationMs;
            p.fadeDurationMs = fadeDurationMs;
        }
        p.spinSpeedRadians = spinSpeed + randomRange(spinSpeedRange);
        return p;
    }

    @Override
    public void stopEmitting(ViewGroup root) {
        if (engineView != null) {
            engineView.stopSpawners();
        }
    }

    /**
     * Uniform in [-maxAbsolute, maxAbsolute), or 0 when the bound is not positive.
     */
    private static float randomRange(float maxAbsolute) {
        if (!(maxAbsolute > 0)) return 0;
        return (float) ((Math.random() * 2.0 - 1.0) * maxAbsolute);
    }
}
