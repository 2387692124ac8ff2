/*
 * Customises the shared options screen for Euchre: the main fragment shows the tap-to-play
 * setting's summary, registerDefaultValues seeds a partner trump-call strategy in the app
 * key-value store, and a change to tap-to-play swaps which card-playing touch handler sits in the
 * handler list shared through DependencyInjector. Both touch handlers live in that injector all
 * along, so switching modes only changes list membership and never builds new handlers.
 */
package com.ixdaria.euchre.cardgame.ui.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.euchre.EuchreTrumpCallStrategy;
import com.ixdaria.cardgame.ui.input.DoubleTapCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.input.SingleTapCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.options.OptionsActivity;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.List;

public class EuchreOptionsActivity extends OptionsActivity 
{
	public static class EuchreMainFragment extends MainFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			
			Preference taptoPlayOption = findPreference("ASTapToPlayOptionKey");
			bindPreferenceSummaryToValue(taptoPlayOption);
		}
	}

	@Override
	protected PreferenceFragmentCompat createMainPreferenceFragment() 
	{
		return new EuchreMainFragment();
	}	
	
	/**
	 * Only writes when the key is absent, so a strategy the user has already chosen is kept; the
	 * result is that the partner starts as Conservative until changed.
	 */
	public static void registerDefaultValues(Context context)
	{
		AppKeyValueStore store = (AppKeyValueStore)DependencyInjector.getObjectWithGlobalId("KeyValueStore");
		if (!store.containsKey("ASPartnerTrumpCallStrategy"))
		{
			store.setInt("ASPartnerTrumpCallStrategy", EuchreTrumpCallStrategy.Conservative.intValue());
		}
	}
	
	@Override
	protected void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		super.onSharedPreferenceChanged(sharedPreferences, key);
		
		// Other keys are left to the base class alone.
		if (key.equals("ASTapToPlayOptionKey"))
		{
			SingleTapCardPlayingTouchEventHandler singleTapTouchEventHandler = (SingleTapCardPlayingTouchEventHandler)DependencyInjector.getObjectWithGlobalId(SingleTapCardPlayingTouchEventHandler.class.getSimpleName());
			DoubleTapCardPlayingTouchEventHandler doubleTapTouchEventHandler = (DoubleTapCardPlayingTouchEventHandler)DependencyInjector.getObjectWithGlobalId(DoubleTapCardPlayingTouchEventHandler.class.getSimpleName());
			List cardPlayingTouchEventHandlers = (List)DependencyInjector.getObjectWithGlobalId("CardPlayingTouchEventHandlers");
			
			// A missing value reads as 0, which selects double-tap play, and 1 selects single-tap;
			// any other number leaves the handler list as it is. Each branch removes the opposite
			// handler before adding its own, so only the chosen tap style is active.
			int newValue = sharedPreferences.getInt(key, 0);
			if (newValue == 0)
			{
				cardPlayingTouchEventHandlers.remove(singleTapTouchEventHandler);
				cardPlayingTouchEventHandlers.add(doubleTapTouchEventHandler);
			}
			else if (newValue == 1)
			{
				cardPlayingTouchEventHandlers.remove(doubleTapTouchEventHandler);
				cardPlayingTouchEventHandlers.add(singleTapTouchEventHandler);
			}
		}
	}
}
