/*
 * Shows the multiplayer game options preferences and turns the stored stick-the-dealer and
 * Canadian loner switches into an options map for a new game.
 */
package com.ixdaria.euchre.multiplayer;

import android.os.Bundle;

import com.ixdaria.euchre.R;
import com.ixdaria.multiplayer.ui.MultiplayerGameOptionsPreferenceFragment;

import java.util.HashMap;
import java.util.Map;

public class EuchreMultiplayerGameOptionsPreferenceFragment extends MultiplayerGameOptionsPreferenceFragment
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.multiplayer_game_options);

        bindPreferenceSummaryToValue(findPreference("Multiplayer:PublicGameKey"));
    }

    public Map<String, Object> getSelectedGameOptions()
    {
        Map<String, Object> options = new HashMap<>();

        // Switches are stored as the numbers 1 or 0 rather than booleans, so a checked
        // stick-the-dealer switch yields stickTheDealer = 1.
        options.put("stickTheDealer", keyValueStore.getBoolean("Multiplayer:StickTheDealerKey") ? 1 : 0);
        options.put("canadianLoner", keyValueStore.getBoolean("Multiplayer:CanadianKey") ? 1 : 0);

        return options;
    }
}
