/*
 * Emits soft particles that fall, fade and spin slowly from a line just above the top edge.
 * install turns each particle image into one emitter cell, with all cells sharing a fixed total
 * birth rate on one line spawner, and attaches that spawner to a new full-size engine view.
 * stopEmitting drops the spawner, so particles already emitted finish their fade.
 */
package com.ixdaria.cardgame.ui.reveal.particles;

import android.graphics.Color;
import android.graphics.PointF;
import android.view.ViewGroup;

import com.ixdaria.android.AndroidUtils;

import java.util.List;

/**
 * Soft particles drift down from just above the top edge and gently fade out.
 */
public class MoonlightDriftParticleEffect implements RevealParticleEffect {

	/** Total particles/second emitted across all cells. */
	private static final float TotalBirthRate = 25f;

	private static final long MaxParticleLifetimeMs = 1500L;

	private final List<ParticleImage> particleImages;
	private ParticleEngineView engineView;

	public MoonlightDriftParticleEffect() {
		this(ParticleImage.sparks(new int[]{Color.rgb(191, 217, 255)}));
	}

	public MoonlightDriftParticleEffect(List<ParticleImage> images) {
		this.particleImages = images;
	}

	@Override
	public void install(ViewGroup parent, PointF center, float sizeXPx, float sizeYPx) {
		// A null or empty list falls back to the untinted spark, which also keeps the division
		// below from using a size of zero.
		List<ParticleImage> images = (particleImages != null && !particleImages.isEmpty())
				? particleImages
				: ParticleImage.sparks();

		EmitterSpawner spawner = EmitterSpawner.lineSource(-AndroidUtils.dpToPx(10));
		// With one image the cell emits 25 per second; with five, each emits 5.
		float birthRate = TotalBirthRate / images.size();
		for (ParticleImage image : images) {
			EmitterSpawner.EmitterCell cell = new EmitterSpawner.EmitterCell();
			cell.bitmap = image.getBitmap();
			cell.birthRate = birthRate;
			cell.lifetimeSeconds = MaxParticleLifetimeMs / 1000f;
			cell.velocity = AndroidUtils.dpToPx(60);
			cell.velocityRange = AndroidUtils.dpToPx(30);
			cell.emissionLongitude = (float) Math.PI / 2;
			// A total spread of π/12 keeps launches within 7.5° either side of straight down.
			cell.emissionRange = (float) Math.PI / 12;
			cell.scale = 0.8f;
			cell.scaleRange = 0.2f;
			// Over the 1.5 s lifetime alpha drops to zero, so particles fade out fully before
			// they are removed.
			cell.alphaSpeed = -1f / 1.5f;
			cell.spin = (float) Math.PI / 4;
			cell.spinRange = (float) Math.PI / 2;
			cell.yAcceleration = AndroidUtils.dpToPx(10);
			spawner.addCell(cell);
		}

		engineView = ParticleEngineView.addTo(parent);
		engineView.addSpawner(spawner);
	}

	@Override
	public void stopEmitting(ViewGroup parent) {
		if (engineView != null) {
			engineView.stopSpawners();
		}
	}

	@Override
	public long getMaxParticleLifetimeMillis() {
		return MaxParticleLifetimeMs;
	}
}
