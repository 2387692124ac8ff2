/*
 * Draws one expanding, fading ring around the reveal point as its own full-size View. install
 * sizes the ring from the burst, adds the view to the parent and starts a one-second animator.
 * Each animator update pushes a 0–1 progress into the view, which redraws from that value alone,
 * so there is nothing to stop afterwards.
 */
package com.ixdaria.cardgame.ui.reveal.particles;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import com.ixdaria.android.AndroidUtils;

/**
 * A single bright ring that expands outward from the reveal origin and fades, drawn as a View.
 */
public class HaloRingParticleEffect implements RevealParticleEffect {

	private static final long ExpansionDurationMs = 1000L;

	private final int color;

	public HaloRingParticleEffect() {
		// A warm paper-lamp gold.
		this(Color.argb(230, 255, 242, 179));
	}

	public HaloRingParticleEffect(int color) {
		this.color = color;
	}

	@Override
	public void install(ViewGroup parent, PointF center, float sizeXPx, float sizeYPx) {
		// The ring starts at half the larger side and ends 3.5 times wider, so a 200 × 120 px
		// burst grows from radius 100 to 350 px.
		float startRadius = Math.max(sizeXPx, sizeYPx) / 2f;
		float endRadius = startRadius * 3.5f;

		RingView ringView = new RingView(parent.getContext(), color, center, startRadius, endRadius);
		parent.addView(ringView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(ExpansionDurationMs);
		animator.addUpdateListener(animation -> ringView.setProgress((Float) animation.getAnimatedValue()));
		animator.start();
	}

	@Override
	public long getMaxParticleLifetimeMillis() {
		return ExpansionDurationMs;
	}

	@Override
	public void stopEmitting(ViewGroup parent) {
	}

	/** The expanding ring itself. */
	private static class RingView extends View {

		private final PointF center;
		private final float startRadius;
		private final float endRadius;
		private final float startLineWidth = AndroidUtils.dpToPx(3);
		private final float endLineWidth = AndroidUtils.dpToPx(0.5f);
		private final Paint paint;

		RingView(Context context, int color, PointF center, float startRadius, float endRadius) {
			super(context);
			this.center = center;
			this.startRadius = startRadius;
			this.endRadius = endRadius;
			this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(color);
		}

		/**
		 * Called on each animator frame; invalidate schedules onDraw with the new value.
		 */
		void setProgress(float progress) {
			this.progress = progress;
			invalidate();
		}

		/**
		 * Starts at 0, so a draw before the first animator update shows the ring at its start
		 * radius and full opacity.
		 */
		private float progress;

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// At progress 1 nothing is drawn, so the final animator frame clears the ring.
			if (progress >= 1f) {
				return;
			}
			float radius = startRadius + (endRadius - startRadius) * progress;
			paint.setStrokeWidth(startLineWidth + (endLineWidth - startLineWidth) * progress);
			// setAlpha replaces the alpha of the constructed color, so opacity runs from 255 down
			// to 0 whatever that color's own alpha.
			paint.setAlpha((int) ((1f - progress) * 255));
			canvas.drawCircle(center.x, center.y, radius, paint);
		}
	}
}
