/*
 * Emits a continuous spray of tier sprites from the focal point. install builds one emitter cell
 * per image on a point source and attaches it to a ParticleEngineView on the root, and
 * stopEmitting stops that engine's spawners. The Tier constructor supplies a single sprite, and an
 * empty or null list falls back to the Gold sprite.
 */
package com.ixdaria.cardgame.ui.reveal.particles;

import android.graphics.PointF;
import android.view.ViewGroup;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;

import java.util.ArrayList;
import java.util.List;

public class TieredSparkParticleEffect implements RevealParticleEffect {

    /**
     * Shared across cells, so the total is 50 per second whatever the image count; two images get
     * 25 each.
     */
    private static final float TotalBirthRate = 50f;
    private static final long MaxParticleLifetimeMs = 1_200L;

    private final List<ParticleImage> particleImages;
    private ParticleEngineView engineView;

    public TieredSparkParticleEffect(List<ParticleImage> particleImages) {
        this.particleImages = particleImages;
    }

    public TieredSparkParticleEffect(Tier tier) {
        List<ParticleImage> images = new ArrayList<>();
        images.add(new ParticleImage(tier.spriteResId()));
        this.particleImages = images;
    }

    @Override
    public void install(ViewGroup root, PointF focalPoint, float width, float height) {
        // A null or empty list is replaced by a fresh list holding only the Gold sprite, so there
        // is always at least one cell and the division below never divides by zero.
        List<ParticleImage> images = (particleImages != null && !particleImages.isEmpty()) ? particleImages : new ArrayList<>();
        if (images.isEmpty()) images.add(new ParticleImage(Tier.Gold.spriteResId()));

        EmitterSpawner spawner = EmitterSpawner.pointSource(focalPoint.x, focalPoint.y);

        float birthRatePerImage = TotalBirthRate / images.size();
        for (ParticleImage image : images) {
            EmitterSpawner.EmitterCell cell = new EmitterSpawner.EmitterCell();
            cell.bitmap = image.getBitmap();
            cell.birthRate = birthRatePerImage;
            // 1200 ms becomes 1.2 s, matching getMaxParticleLifetimeMillis.
            cell.lifetimeSeconds = MaxParticleLifetimeMs / 1000f;
            cell.velocity = AndroidUtils.dpToPx(500f);
            cell.velocityRange = AndroidUtils.dpToPx(120f);
            // A longitude of -π/2 with a π/4 range confines emission to a cone around the angle
            // the radial burst uses for its topmost particle, unlike the full turn of the sparkle
            // burst.
            cell.emissionLongitude = (float) (-Math.PI / 2);
            cell.emissionRange = (float) (Math.PI / 4);
            cell.scale = 3.5f;
            cell.scaleSpeed = -2.5f;
            cell.alphaSpeed = -0.6f;
            cell.spin = (float) (Math.PI * 2);
            cell.spinRange = (float) Math.PI;
            cell.yAcceleration = AndroidUtils.dpToPx(250f);
            spawner.addCell(cell);
        }

        engineView = ParticleEngineView.addTo(root);
        engineView.addSpawner(spawner);
    }

    @Override
    public void stopEmitting(ViewGroup root) {
        // Before install there is no engine view, so this does nothing.
        if (engineView != null) {
            engineView.stopSpawners();
        }
    }

    @Override
    public long getMaxParticleLifetimeMillis() {
        return MaxParticleLifetimeMs;
    }

    public enum Tier {
        Bronze, Silver, Gold;

        /**
         * Silver has no case of its own and falls through to the plain spark sprite; the outer
         * class can call this private method because Java nested types share private access.
         */
        private int spriteResId() {
            switch (this) {
                case Bronze: return R.drawable.tspark_bronze;
                case Gold:   return R.drawable.tspark_gold;
                default:     return R.drawable.tspark;
            }
        }
    }
}
