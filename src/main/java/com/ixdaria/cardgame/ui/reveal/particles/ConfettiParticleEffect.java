/*
 * Rains tinted confetti rectangles across the full width from just above the top edge. install
 * builds one plain white bitmap and tints it once per palette color. Each tint gets its own
 * emitter cell on a shared line spawner, and that spawner goes to a new full-size engine view.
 * stopEmitting later removes the spawner, so pieces already emitted finish their fall.
 */
package com.ixdaria.cardgame.ui.reveal.particles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.ViewGroup;

import com.ixdaria.android.AndroidUtils;

/**
 * Confetti emitter attached to the screen top, so confetti "rains down" across the
 * full width regardless of where the revealed burst appears.
 */
public class ConfettiParticleEffect implements RevealParticleEffect {

	private static final int[] ConfettiColors = {
			Color.rgb(255, 77, 102),
			Color.rgb(255, 217, 51),
			Color.rgb(77, 191, 255),
			Color.rgb(102, 217, 102),
			Color.rgb(217, 102, 255)
	};

	private static final long MaxParticleLifetimeMs = 1800L;

	private ParticleEngineView engineView;

	@Override
	public void install(ViewGroup parent, PointF center, float sizeXPx, float sizeYPx) {
		int w = (int) AndroidUtils.dpToPx(8);
		int h = (int) AndroidUtils.dpToPx(14);
		// Math.max keeps each side at least one pixel, since createBitmap rejects zero sizes.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
		// Filling with white means the multiply tint below yields exactly each palette color.
		new Canvas(bitmap).drawColor(Color.WHITE);

		EmitterSpawner spawner = EmitterSpawner.lineSource(-AndroidUtils.dpToPx(10));
		for (int color : ConfettiColors) {
			EmitterSpawner.EmitterCell cell = new EmitterSpawner.EmitterCell();
			ParticleImage particleImage = new ParticleImage(bitmap, color);
			cell.bitmap = particleImage.getBitmap();
			// Eight per second for each of the five colors gives 40 pieces per second in total.
			cell.birthRate = 8;
			cell.lifetimeSeconds = MaxParticleLifetimeMs / 1000f;
			cell.velocity = AndroidUtils.dpToPx(180);
			cell.velocityRange = AndroidUtils.dpToPx(60);
			cell.emissionLongitude = (float) Math.PI / 2;
			cell.emissionRange = (float) Math.PI / 6;
			cell.scale = 1.3f;
			cell.scaleRange = 0.3f;
			cell.spin = (float) (2 * Math.PI);
			cell.spinRange = (float) (2 * Math.PI);
			// A piece launched straight down at 180 dp/s falls 324 + 405 = 729 dp over its 1.8 s
			// lifetime.
			cell.yAcceleration = AndroidUtils.dpToPx(250);
			cell.additive = false;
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
