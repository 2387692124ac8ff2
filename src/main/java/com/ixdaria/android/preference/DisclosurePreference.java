/*
 * A preference row that shows its disclosure indicator only when tapping it leads somewhere,
 * meaning an intent or a fragment is set.
 */
package com.ixdaria.android.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.ixdaria.android.R;

// A preference that shows a disclosure indicator in its view to
// signify it's clickable
public class DisclosurePreference extends Preference {

	public DisclosurePreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public DisclosurePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisclosurePreference(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		// Layouts without a view of this id are bound normally and left unchanged.
		View disclosureIndicator = holder.findViewById(R.id.disclosure_indicator);
		if (disclosureIndicator != null) {
			boolean isClickable = !(getIntent() == null && getFragment() == null);
			// GONE rather than INVISIBLE, so a non-clickable row reserves no space for the
			// indicator.
			disclosureIndicator.setVisibility(isClickable ? View.VISIBLE : View.GONE);
		}
	}
}
