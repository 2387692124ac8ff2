/*
 * Runs a continuous sparkle fountain. install builds one emitter cell per image on a point source
 * at the focal point and attaches the spawner to a ParticleEngineView on the root. Spawning
 * continues until stopEmitting asks that engine to stop its spawners, which is why the engine view
 * is kept in a field.
 */
package com.ixdaria.cardgame.ui.reveal.particles;

import android.graphics.Color;
import android.graphics.PointF;
import android.view.ViewGroup;

import com.ixdaria.android.AndroidUtils;

import java.util.List;

public class SparkleBurstParticleEffect implements RevealParticleEffect {

    /**
     * Combined birth rate split evenly across the cells, so adding images does not raise the
     * overall density.
     */
    private static final float TotalBirthRate = 80f;
    private static final long MaxParticleLifetimeMs = 1_000L;

    private final List<ParticleImage> particleImages;
    private ParticleEngineView engineView;

    public SparkleBurstParticleEffect() {
        this(ParticleImage.sparks(new int[]{Color.rgb(255, 242, 179)}));
    }

    public SparkleBurstParticleEffect(List<ParticleImage> particleImages) {
        this.particleImages = particleImages;
    }

    @Override
    public long getMaxParticleLifetimeMillis() {
        return MaxParticleLifetimeMs;
    }

    @Override
    public void install(ViewGroup root, PointF focalPoint, float width, float height) {
        List<ParticleImage> images = (particleImages != null && !particleImages.isEmpty()) ? particleImages : ParticleImage.sparks();

        EmitterSpawner spawner = EmitterSpawner.pointSource(focalPoint.x, focalPoint.y);

        // With the default single image the cell gets all 80; four images would get 20 each.
        float birthRatePerImage = TotalBirthRate / images.size();
        for (ParticleImage image : images) {
            EmitterSpawner.EmitterCell cell = new EmitterSpawner.EmitterCell();
            cell.bitmap = image.getBitmap();
            cell.birthRate = birthRatePerImage;
            // Reuses the constant reported by getMaxParticleLifetimeMillis, so 1000 ms becomes 1.0
            // s and the two stay in step.
            cell.lifetimeSeconds = MaxParticleLifetimeMs / 1000f;
            cell.velocity = AndroidUtils.dpToPx(350f);
            cell.velocityRange = AndroidUtils.dpToPx(100f);
            cell.emissionRange = (float) (Math.PI * 2);
            cell.scale = 1.5f;
            cell.scaleRange = 0.3f;
            cell.scaleSpeed = -0.6f;
            cell.alphaSpeed = -0.8f;
            cell.spin = (float) Math.PI;
            cell.spinRange = (float) Math.PI;
            cell.yAcceleration = AndroidUtils.dpToPx(60f);
            spawner.addCell(cell);
        }

        engineView = ParticleEngineView.addTo(root);
        engineView.addSpawner(spawner);
    }

    @Override
    public void stopEmitting(ViewGroup root) {
        // Called before install, there is no engine view and nothing happens.
        if (engineView != null) {
            engineView.stopSpawners();
        }
    }
}
