/*
 * Holds one particle bitmap, either as supplied or as a tinted copy made at construction. The
 * resource constructors load the bitmap by id first. sparks builds a list of tinted copies of the
 * spark drawable for the effects' emitter cells.
 */
package com.ixdaria.cardgame.ui.reveal.particles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.ixdaria.android.R;
import com.ixdaria.android.Resources;

import java.util.ArrayList;
import java.util.List;

public class ParticleImage {

	private final Bitmap bitmap;

	public ParticleImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public ParticleImage(Bitmap bitmap, int color) {
		this.bitmap = tintBitmap(bitmap, color);
	}

	public ParticleImage(int resource) {
		this(Resources.bitmap(resource));
	}

	public ParticleImage(int resource, int color) {
		this(Resources.bitmap(resource), color);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/** @return The spark image tinted with each of the provided colors, or the untinted spark when there are none. */
	public static List<ParticleImage> sparks(int[] colors) {
		List<ParticleImage> images = new ArrayList<>();
		if (colors == null || colors.length == 0) {
			images.add(new ParticleImage(R.drawable.tspark));
			return images;
		}

		// The spark is loaded once, and each tint draws from that same source.
		Bitmap spark = Resources.bitmap(R.drawable.tspark);
		for (int color : colors) {
			images.add(new ParticleImage(spark, color));
		}

		return images;
	}

	/** @return The untinted spark image. */
	public static List<ParticleImage> sparks() {
		return sparks(null);
	}

	/**
	 * Draws the source into a new ARGB_8888 bitmap of the same size through a MULTIPLY color
	 * filter, so each channel is scaled by the color: white becomes the color, black stays black
	 * and transparent pixels stay transparent.
	 */
	private static Bitmap tintBitmap(Bitmap bitmap, int color) {
		// Create the output bitmap.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		// Create the canvas.
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

		// Draw the bitmap.
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return output;
	}
}
