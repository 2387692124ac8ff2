package com.ixdaria.multiplayer.ui;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.preference.IntListPreference;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.Map;

/**
 * The options of a table to create, as preferences kept in the KeyValueStore (the default shared
 * preferences). Each game's subclass adds its preferences and turns them into the game options
 * the room server takes. The public-game choice ("Multiplayer:PublicGameKey", 0 private, 1
 * public) is common to every game.
 */
public abstract class MultiplayerGameOptionsPreferenceFragment extends PreferenceFragmentCompat {

    public static final String PublicGameKey = "Multiplayer:PublicGameKey";

    protected AppKeyValueStore keyValueStore;

    public MultiplayerGameOptionsPreferenceFragment() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
    }

    /**
     * The game options for the new table, as the room server takes them.
     */
    public abstract Map<String, Object> getSelectedGameOptions();

    public boolean isPublicGameSelected() {
        return keyValueStore.containsKey(PublicGameKey) && keyValueStore.getInt(PublicGameKey) == 1;
    }

    /**
     * Shows the preference's value as its summary, now and whenever it changes: a list
     * preference's entry for the value, any other preference's value as text.
     */
    protected void bindPreferenceSummaryToValue(Preference preference) {
        if (preference == null) {
            return;
        }

        preference.setOnPreferenceChangeListener(summaryToValueListener);

        Object value;
        if (preference instanceof IntListPreference) {
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), 0);
        } else {
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");
        }
        summaryToValueListener.onPreferenceChange(preference, value);
    }

    private final Preference.OnPreferenceChangeListener summaryToValueListener = (preference, value) -> {
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary((index >= 0) ? listPreference.getEntries()[index] : null);
        } else {
            preference.setSummary(stringValue);
        }

        return true;
    };

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }
}
