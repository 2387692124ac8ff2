package com.ixdaria.cardgame.ui.reveal.particles;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A transparent View that draws particles (bitmap + spin + scale + alpha over lifetime)
 * straight to a Canvas, driven by spawners and the Choreographer.
 */
public class ParticleEngineView extends View {

	/**
	 * ADD sums source and destination colors, so overlapping particles brighten.
	 */
	private static final PorterDuffXfermode AdditiveXfermode = new PorterDuffXfermode(PorterDuff.Mode.ADD);

	/**
	 * A single particle. All times are absolute milliseconds from {@code SystemClock.uptimeMillis()}.
	 * Mutable and public: spawners fill these in directly.
	 */
	public static class Particle {
		public Bitmap bitmap;
		public long birthTimeMs;
		public long lifetimeMs;

		/** Animate between the start and end points instead of using velocity. */
		public boolean tweenPosition;

		/** The start point. When not tweenPosition it may be on or off screen. */
		public float startX;
		public float startY;

		/** The end point, only used when tweenPosition is true. */
		public float endX;
		public float endY;

		/** Optional interpolator 0-1 range. When null tweening is linear. */
		public TimeInterpolator positionInterpolator;

		public float velocityX;
		public float velocityY;

		public float scale = 1.0f;
		/** Scale speed per second. Negative to shrink. */
		public float scaleSpeed;
		public float scaleSineAmplitude;
		public long scaleSinePeriodMs;

		public float alphaSpeed;

		public float accelerationY;

		/** Rotation in radians. */
		public float rotationRadians;
		/** Spin velocity in radians/second. */
		public float spinSpeedRadians;

		/** Additive blending. */
		public boolean additive;

		/** When >= 0 it is a time in lifetime after which the alpha fades from 1 to 0 instead of using alphaSpeed. */
		public long fadeStartMs = -1;
		public long fadeDurationMs;
		public TimeInterpolator fadeInterpolator;

		/** Width of the particle in pixels at scale 1. 0 = use bitmap size. */
		public float explicitSizePx;
	}

	/** Creates particles over time. */
	public interface Spawner {
		void update(ParticleEngineView engine, long nowMs, long elapsedMs);
	}

	private final List<Particle> particles = new ArrayList<>();
	private final List<Spawner> spawners = new ArrayList<>();

	private final Matrix drawMatrix = new Matrix();
	private final Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	private long lastFrameTimeMs;
	private boolean frameCallbackPosted;

	private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
		@Override
		public void doFrame(long frameTimeNanos) {
			// Cleared before onFrame so the postFrame call at its end can post the next frame.
			frameCallbackPosted = false;
			// Converted to ms for comparison with particle birth times based on uptimeMillis.
			onFrame(frameTimeNanos / 1_000_000L);
		}
	};

	public ParticleEngineView(Context context) {
		super(context);
	}

	/** Adds a new particle engine view, full-bleed, on top of the supplied parent. */
	public static ParticleEngineView addTo(ViewGroup parent) {
		ParticleEngineView engineView = new ParticleEngineView(parent.getContext());
		parent.addView(engineView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return engineView;
	}

	public void addParticle(Particle particle) {
		particles.add(particle);
	}

	public void addSpawner(Spawner spawner) {
		spawners.add(spawner);
	}

	/** Stops spawning new particles from all current spawners. */
	public void stopSpawners() {
		// Particles already alive keep animating until they expire.
		spawners.clear();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reset so the first elapsed time does not span the time before attach.
		lastFrameTimeMs = SystemClock.uptimeMillis();
		postFrame();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the frame loop while detached; onAttachedToWindow restarts it.
		Choreographer.getInstance().removeFrameCallback(frameCallback);
		frameCallbackPosted = false;
	}

	private void postFrame() {
		// The flag keeps one callback pending at most, and nothing is posted while detached.
		if (!frameCallbackPosted && isAttachedToWindow()) {
			frameCallbackPosted = true;
			Choreographer.getInstance().postFrameCallback(frameCallback);
		}
	}

	private void onFrame(long nowMs) {
		// Clamp the elapsed time so spawners don't emit a large burst after a long pause.
		long elapsedMs = Math.max(0, Math.min(nowMs - lastFrameTimeMs, 100));
		lastFrameTimeMs = nowMs;

		// Iterates a copy so a spawner can add or clear spawners during update.
		for (Spawner spawner : new ArrayList<>(spawners)) {
			spawner.update(this, nowMs, elapsedMs);
		}

		// Remove expired particles.
		Iterator<Particle> it = particles.iterator();
		while (it.hasNext()) {
			Particle p = it.next();
			// Particles with future birth times stay in the list until birth + lifetime.
			if (nowMs >= p.birthTimeMs + p.lifetimeMs) {
				it.remove();
			}
		}

		invalidate();
		// Reposts every frame while attached, even when there are no particles or spawners.
		postFrame();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Uses the last frame time, so drawing matches the expiry pass.
		long nowMs = lastFrameTimeMs;

		for (Particle p : particles) {
			long deltaMs = nowMs - p.birthTimeMs;

			// Skips particles not yet born; a lifetime of 0 or less would also divide by zero
			// below.
			if (deltaMs < 0 || p.bitmap == null || p.lifetimeMs <= 0) {
				continue;
			}

			float deltaSec = deltaMs / 1000f;
			float lifePercent = Math.min((float) deltaMs / p.lifetimeMs, 1.0f);

			// Position.
			float x;
			float y;
			if (p.tweenPosition) {
				float t = p.positionInterpolator != null
						? p.positionInterpolator.getInterpolation(lifePercent)
						: lifePercent;
				x = p.startX + (p.endX - p.startX) * t;
				y = p.startY + (p.endY - p.startY) * t;
			} else {
				x = p.startX + p.velocityX * deltaSec;
				// Constant acceleration: y = y0 + v·t + ½·a·t².
				y = p.startY + p.velocityY * deltaSec + 0.5f * p.accelerationY * deltaSec * deltaSec;
			}

			float scale = p.scale + p.scaleSpeed * deltaSec;
			if (p.scaleSineAmplitude != 0 && p.scaleSinePeriodMs > 0) {
				scale += p.scaleSineAmplitude * (float) Math.sin(2.0 * Math.PI * deltaMs / p.scaleSinePeriodMs);
			}
			// A shrinking scaleSpeed can reach 0, which hides the particle.
			if (scale <= 0) {
				continue;
			}

			float alpha;
			if (p.fadeStartMs >= 0) {
				if (deltaMs <= p.fadeStartMs) {
					alpha = 1.0f;
				} else {
					// Math.max(..., 1) avoids dividing by a zero fade duration.
					float fadePercent = Math.min(
							(float) (deltaMs - p.fadeStartMs) / Math.max(p.fadeDurationMs, 1),
							1.0f);
					if (p.fadeInterpolator != null) {
						fadePercent = p.fadeInterpolator.getInterpolation(fadePercent);
					}
					alpha = 1.0f - fadePercent;
				}
			} else {
				alpha = 1.0f + p.alphaSpeed * deltaSec;
			}
			alpha = Math.max(0.0f, Math.min(1.0f, alpha));
			if (alpha == 0) {
				continue;
			}

			float maxSize = p.explicitSizePx > 0 ? p.explicitSizePx : p.bitmap.getWidth();
			float pixelSize = scale * maxSize;
			// explicitSizePx fixes the drawn width, and height follows the same ratio. A 64 px
			// bitmap with size 30 at scale 1 uses 0.47.
			float bitmapScale = pixelSize / p.bitmap.getWidth();

			float rotation = (float) Math.toDegrees(p.rotationRadians + p.spinSpeedRadians * deltaSec);

			drawMatrix.reset();
			// Centers the bitmap on the origin first, so rotation and scale pivot around it and
			// (x, y) is the particle center.
			drawMatrix.postTranslate(-p.bitmap.getWidth() / 2f, -p.bitmap.getHeight() / 2f);
			drawMatrix.postRotate(rotation);
			drawMatrix.postScale(bitmapScale, bitmapScale);
			drawMatrix.postTranslate(x, y);

			drawPaint.setAlpha((int) (alpha * 255));
			// The paint is shared, so alpha and xfermode must be set for every particle.
			drawPaint.setXfermode(p.additive ? AdditiveXfermode : null);

			canvas.drawBitmap(p.bitmap, drawMatrix, drawPaint);
		}
	}
}
