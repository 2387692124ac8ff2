/*
 * Turns an AppCompatButton into a game menu button whose background images are looked up by name
 * in a fixed map, in a plain or an arrow variant. Both constructors store the context and
 * resources; the XML one reads hasArrow before setup runs, and setup builds the text colors,
 * shadow, text appearance and a pressed/normal background. A click swaps in the active image and a
 * bluish shadow, runs the caller's listener, then schedules setup to rebuild the normal look.
 * setArrow reruns setup only when the value changes.
 */
package com.ixdaria.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ColorUtils;
import com.ixdaria.android.R;

import java.util.HashMap;
import java.util.Map;

public class GameMenuButton extends AppCompatButton
{
	/**
	 * Keys must match the names setup builds; a missing key makes get return null, and unboxing it
	 * into an int throws NullPointerException.
	 */
	private static final Map<String, Integer> ResourceIdsByName = new HashMap<String, Integer>() {{
		put("game_menu_button", R.drawable.game_menu_button);
		put("game_menu_button_highlighted", R.drawable.game_menu_button_highlighted);
		put("game_menu_button_active", R.drawable.game_menu_button_active);
		put("game_menu_button_arrow", R.drawable.game_menu_button_arrow);
		put("game_menu_button_arrow_highlighted", R.drawable.game_menu_button_arrow_highlighted);
		put("game_menu_button_arrow_active", R.drawable.game_menu_button_arrow_active);
	}};

	private Resources resources;
	private Context context;
	/**
	 * Filled by setup and read later by the click wrapper to show the active image.
	 */
	private int activeImageResourceId;

	/**
	 * Stays true for the one-argument constructor, which reads no attributes.
	 */
	private boolean arrow = true;

	public GameMenuButton(Context context)
	{
		super(context);
		this.context = context;
		this.resources = context.getResources();
		setup();
	}

	public GameMenuButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		this.resources = context.getResources();
		// Must come before setup, because setup picks the image variant from arrow.
		readAttrs(context, attrs);
		setup();
	}

	protected void readAttrs(Context context, AttributeSet attr)
	{
		TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.GameMenuButton);

		// With the attribute absent the arrow variant is used.
		this.arrow = ta.getBoolean(R.styleable.GameMenuButton_hasArrow, true);
		ta.recycle();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		if (enabled) {
			this.getBackground().setColorFilter(null);
		} else {
			// Multiplying by gray darkens the background; passing null above removes that tint
			// again.
			this.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		}
	}

	private void setup()
	{
		setIncludeFontPadding(false);

		int normalImageResourceId;
		int highlightedImageResourceId;

		// With arrow true the names are game_menu_button_arrow, game_menu_button_arrow_highlighted
		// and game_menu_button_arrow_active; with false the suffix is dropped.
		String suffix = arrow ? "_arrow" : "";
		String normalImageResourceName = String.format("game_menu_button%s", suffix);
		String highlightedImageResourceName = String.format("%s_highlighted", normalImageResourceName);
		String activeImageResourceName = String.format("%s_active", normalImageResourceName);

		normalImageResourceId = ResourceIdsByName.get(normalImageResourceName);
		highlightedImageResourceId = ResourceIdsByName.get(highlightedImageResourceName);
		activeImageResourceId = ResourceIdsByName.get(activeImageResourceName);

		int[] textColors = {ColorUtils.colorFromNormalizedArgb(0.5, 1.0, 1.0, 1.0), 0xFFFFFFFF};
		int textShadowColor = ColorUtils.colorFromNormalizedArgb(1.0, 0.07, 0.07, 0.07);
		// The first matching state wins, so the disabled set (half-alpha white) comes before the
		// empty catch-all (opaque white).
		int[][] states = new int[][] {new int[] { -android.R.attr.state_enabled }, new int[] {}};
		this.setTextColor(new ColorStateList(states, textColors));

		this.setShadowLayer(2.0f, 0.0f, 2.0f, textShadowColor);
		this.setTextAppearance(context, R.style.GameMenuButtonTextAStarTheme);

		// Set the background
		StateListDrawable background = new StateListDrawable();
		// Pressed is added before the empty state set for the same first-match reason; reversed,
		// the pressed image would never show.
		background.addState(new int[] {android.R.attr.state_pressed}, ContextCompat.getDrawable(context, highlightedImageResourceId));
		background.addState(new int[] {}, ContextCompat.getDrawable(context, normalImageResourceId));

		// Manually maintain the padding so what the styles / layout has set isn't lost.
		int padL = this.getPaddingLeft();
		int padR = this.getPaddingRight();

		this.setBackground(background);

		this.setPadding(padL, 0, padR, 0);
	}

	/** Should the button have the arrow? */
	@SuppressWarnings("unused")
	public boolean getArrow() { return this.arrow; }

	/**
	 * Change whether the button has the arrow icon associated with it or not.
	 */
	public void setArrow(boolean arrow)
	{
		if (this.arrow != arrow) {
			this.arrow = arrow;
			setup();
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener)
	{
		if (listener == null) {
			super.setOnClickListener(null);
			return;
		}
		// Wrapping keeps the visual feedback on every click while still delegating to the caller's
		// listener.
		super.setOnClickListener((View v) -> {
			setBackground(ContextCompat.getDrawable(context, activeImageResourceId));
			this.setShadowLayer(2.0f, 0.0f, 2.0f, ColorUtils.colorFromNormalizedArgb(1.0, 0.1, 0.3, 0.5));

			listener.onClick(v);

			// Then change it back after a little bit
			AndroidUtils.runOnMainLooperAfterDelay(this::setup, 1.0f);
		});
	}
}
