/*
 * Adds a trump-calling choice to the player selection screen, built from EuchreTrumpCallStrategy
 * and saved under the same key that EuchreOptionsActivity.registerDefaultValues seeds with
 * Conservative.
 */
package com.ixdaria.euchre.cardgame.ui.options;

import com.ixdaria.cardgame.euchre.EuchreTrumpCallStrategy;
import com.ixdaria.cardgame.ui.options.PlayerSelectionActivity;

public class EuchrePartnerPlayerSelectionActivity extends PlayerSelectionActivity
{
	@Override
	protected Class<? extends Enum<?>> getExtraEnumClass()
	{
		return EuchreTrumpCallStrategy.class;
	}

	@Override
	protected String getExtraKey()
	{
		return "ASPartnerTrumpCallStrategy";
	}
	
	@Override
	protected boolean showCustomExtraView()
	{
		return true;
	}
	
	@Override
	protected String getExtraDisplayName(int index)
	{
		// The index is read as the strategy's int value rather than its ordinal, matching how the
		// stored default is written with intValue().
		EuchreTrumpCallStrategy strategy = EuchreTrumpCallStrategy.fromIntValue(index);
		return strategy.getDisplayName();
	}
	
	@Override
	protected String getExtraTitle()
	{
		return "Trump Calling";
	}	
	
}
