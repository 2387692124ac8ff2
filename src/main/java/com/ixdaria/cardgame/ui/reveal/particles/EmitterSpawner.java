package com.ixdaria.cardgame.ui.reveal.particles;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Birthrate emitter: each {@link EmitterCell} continuously emits
 * particles at {@code birthRate} per second.
 */
public class EmitterSpawner implements ParticleEngineView.Spawner {

	/** A single emitter cell: one stream of identically-behaving particles. */
	public static class EmitterCell {
		/** Bitmap for particles from this cell. */
		public Bitmap bitmap;
		/** Particles emitted per second. */
		public float birthRate;
		/**
		 * Turned into whole milliseconds per particle; for example, 1.8 becomes 1800.
		 */
		public float lifetimeSeconds;

		public float velocity;
		/**
		 * Speed varies uniformly by ±velocityRange around velocity.
		 */
		public float velocityRange;
		/** Emission angle in radians. */
		public float emissionLongitude;
		/** Total angle range around {@link #emissionLongitude}, in radians. */
		public float emissionRange;

		public float scale = 1.0f;
		public float scaleRange;
		public float scaleSpeed;

		/**
		 * Alpha change per second, starting from 1; negative fades. The engine clamps the result
		 * to 0..1.
		 */
		public float alphaSpeed;

		/** Spin velocity in radians/second. */
		public float spin;
		/** Spin range in radians/second. */
		public float spinRange;

		/** Constant downward acceleration (+y is down), pixels/second^2. Default 0. */
		public float yAcceleration;

		/** Additive blending. */
		public boolean additive = true;

		/** Fractional particle accumulator (owned by the emitter engine). */
		private float spawnAccumulator;
	}

	private final List<EmitterCell> cells = new ArrayList<>();
	private final float sourceX;
	private final float sourceY;
	/** When true, particles spawn along the X axis at {@link #sourceY}, spread across the view width. */
	private final boolean lineSource;

	private EmitterSpawner(float sourceX, float sourceY, boolean lineSource) {
		this.sourceX = sourceX;
		this.sourceY = sourceY;
		this.lineSource = lineSource;
	}

	/** Emits from a single point. */
	public static EmitterSpawner pointSource(float sourceX, float sourceY) {
		return new EmitterSpawner(sourceX, sourceY, false);
	}

	/** Emits along the horizontal line at {@code sourceY}, x sampled across the view width at spawn time. */
	public static EmitterSpawner lineSource(float sourceY) {
		// sourceX is never read for line sources.
		return new EmitterSpawner(0, sourceY, true);
	}

	public void addCell(EmitterCell cell) {
		cells.add(cell);
	}

	@Override
	public void update(ParticleEngineView engine, long nowMs, long deltaMs) {
		for (EmitterCell cell : cells) {
			// Continuous emission at birthRate particles/second.
			cell.spawnAccumulator += cell.birthRate * deltaMs / 1000f;
			// A loop, not an if, so a long frame can emit several particles. The engine caps
			// deltaMs at 100 ms, which bounds the burst.
			while (cell.spawnAccumulator >= 1f) {
				cell.spawnAccumulator -= 1f;
				engine.addParticle(createParticle(cell, engine, nowMs));
			}
		}
	}

	private ParticleEngineView.Particle createParticle(EmitterCell cell, ParticleEngineView engine, long nowMs) {
		ParticleEngineView.Particle particle = new ParticleEngineView.Particle();

		particle.bitmap = cell.bitmap;
		particle.birthTimeMs = nowMs;
		particle.lifetimeMs = (long) (cell.lifetimeSeconds * 1000f);
		particle.additive = cell.additive;

		if (lineSource) {
			// Width is read at spawn time. Before layout it is 0, so every particle starts at x =
			// 0.
			particle.startX = (float) (Math.random() * engine.getWidth());
			particle.startY = sourceY;
		} else {
			particle.startX = sourceX;
			particle.startY = sourceY;
		}

		// emissionRange is the full width of the cone, so the angle falls in longitude ± range/2.
		double angle = cell.emissionLongitude + (Math.random() - 0.5) * cell.emissionRange;
		double speed = cell.velocity + randomRange(cell.velocityRange);
		particle.velocityX = (float) (Math.cos(angle) * speed);
		particle.velocityY = (float) (Math.sin(angle) * speed);
		particle.accelerationY = cell.yAcceleration;

		particle.scale = cell.scale + randomRange(cell.scaleRange);
		particle.scaleSpeed = cell.scaleSpeed;

		particle.alphaSpeed = cell.alphaSpeed;

		particle.rotationRadians = 0;
		particle.spinSpeedRadians = cell.spin + randomRange(cell.spinRange);

		return particle;
	}

	/** @return a random value in {@code [-range, +range]}. */
	private static float randomRange(float range) {
		// A zero or negative range adds no variation.
		if (range > 0) {
			return (float) ((Math.random() * 2.0 - 1.0) * range);
		}
		return 0;
	}
}
