/*
 * Places a fixed set of spark particles in a horizontal row centred on an anchor point. Each spark
 * is born at a scheduled time and fades out over its own lifetime. install tints the spark once
 * per color and picks either the install center or the text start point set beforehand. It then
 * adds one center spark and mirrored left/right pairs that appear progressively further out over
 * durationMs. Nothing is emitted continuously, so stopEmitting has nothing to stop.
 */
package com.ixdaria.cardgame.ui.reveal.particles;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;
import com.ixdaria.android.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Sparks that appear one after another to the left and right of a point, which is either
 * the install point or the revealed text's leading edge (tracked via {@link RevealTextAnchoring}).
 */
public class LeftRightLinesParticleEffect implements RevealParticleEffect, RevealTextAnchoring {
	private final int particleCount;
	private final long durationMs;
	private final long particleFadeOutDurationMs;
	private final int[] colors;
	private final float totalWidthPx;
	private final float particleSizePx;
	private final RevealParticleAnchor anchor;
	private final PointF startPoint;
	/**
	 * Stays at (0, 0) until setTextStartPoint is called; with the TextStart anchor, that call must
	 * come before install or the row is placed relative to the origin.
	 */
	private PointF textStartPoint = new PointF();
	public LeftRightLinesParticleEffect(RevealParticleAnchor anchor,
										PointF startPoint,
										float totalWidthPx,
										int particleCount,
										long durationMilliseconds,
										long particleFadeOutDurationMilliseconds,
										int[] particleColors) {
		this(anchor, startPoint, totalWidthPx, particleCount, durationMilliseconds, particleFadeOutDurationMilliseconds, particleColors, AndroidUtils.dpToPx(30));
	}

	public LeftRightLinesParticleEffect(RevealParticleAnchor anchor,
										PointF startPoint,
										float totalWidthPx,
										int particleCount,
										long durationMilliseconds,
										long particleFadeOutDurationMilliseconds,
										int[] particleColors,
										float particleSizePx) {
		this.anchor = anchor;
		this.startPoint = startPoint;
		this.totalWidthPx = totalWidthPx;
		this.particleCount = particleCount;
		this.durationMs = durationMilliseconds;
		this.particleFadeOutDurationMs = particleFadeOutDurationMilliseconds;
		this.colors = particleColors;
		this.particleSizePx = particleSizePx;
	}


	@Override
	public void setTextStartPoint(PointF textStartPoint) {
		this.textStartPoint = textStartPoint;
	}

	@Override
	public long getMaxParticleLifetimeMillis() {
		// The outermost pair is born durationMs after the start and lives
		// particleFadeOutDurationMs, so the last spark ends at the sum of the two.
		return durationMs + particleFadeOutDurationMs;
	}

	@Override
	public void install(ViewGroup parent, PointF center, float sizeXPx, float sizeYPx) {
		// A zero or negative count adds nothing, not even the engine view.
		if (particleCount <= 0) {
			return;
		}

		int[] cols = (colors == null || colors.length == 0) ? new int[]{Color.WHITE} : colors;

		// Create a tinted particle image for every color.
		Bitmap bitmapOrig = Resources.bitmap(R.drawable.tspark);
		List<Bitmap> images = new ArrayList<>();
		for (int color : cols) {
			ParticleImage particleImage = new ParticleImage(bitmapOrig, color);
			images.add(particleImage.getBitmap());
		}

		// Round up to an odd count: one center particle plus symmetric left / right pairs.
		int plusOne  = particleCount;
		if (plusOne % 2 == 0) {
			plusOne++;
		}
		// A count of 1 gives numberSets 0, so only the center spark is added; a count of 2 becomes
		// 3 and gives one pair.
		int numberSets = (plusOne - 1) / 2;

		PointF pointToUse = anchor == RevealParticleAnchor.TextStart ? textStartPoint : center;
		// startPoint is an offset added to the chosen anchor, not an absolute position.
		float x = pointToUse.x + startPoint.x;
		float y = pointToUse.y + startPoint.y;
		long startTimeMs = SystemClock.uptimeMillis();
		float halfWidth = totalWidthPx / 2;

		ParticleEngineView particleEngineView = ParticleEngineView.addTo(parent);
		addParticle(particleEngineView, images.get(0), x, y, startTimeMs);
		for (int i = 1; i <= numberSets; ++i) {
			// With numberSets 2, the pairs sit at 0.5 and 1.0 of halfWidth and are born at
			// durationMs/2 and durationMs.
			float step = (float)i / (float)numberSets;

			float stepOffset = step * halfWidth;
			long particleStartTimeMs = startTimeMs + (long)(step * durationMs);

			// Images cycle by pair index; with three colors, pairs 1, 2 and 3 use images 1, 2 and
			// 0.
			Bitmap image = images.get(i%images.size());
			addParticle(particleEngineView, image, x - stepOffset, y, particleStartTimeMs);
			addParticle(particleEngineView, image, x + stepOffset, y, particleStartTimeMs);
		}
	}

	private void addParticle(ParticleEngineView particleEngineView, Bitmap image, float x, float y, long startTime) {

		ParticleEngineView.Particle particle = new ParticleEngineView.Particle();

		particle.bitmap = image;
		particle.birthTimeMs = startTime;
		// Lifetime and fade both equal the fade-out time, floored at 1 ms because the engine skips
		// particles with a non-positive lifetime.
		particle.lifetimeMs = Math.max(1, particleFadeOutDurationMs);
		particle.startX = x;
		particle.startY = y;
		// A fade start of 0 makes alpha fall linearly from 1 at birth to 0 at the end of the
		// lifetime.
		particle.fadeStartMs = 0;
		particle.fadeDurationMs = Math.max(1, particleFadeOutDurationMs);
		particle.explicitSizePx = particleSizePx;
		particleEngineView.addParticle(particle);
	}

	@Override
	public void stopEmitting(ViewGroup parent) {
	}
}
