/*
 * Tells the shared multiplayer menu factory to use the Euchre game options fragment class for its
 * game options screen.
 */
package com.ixdaria.euchre.multiplayer;

import com.ixdaria.multiplayer.ui.MultiplayerGameOptionsPreferenceFragment;
import com.ixdaria.multiplayer.ui.MultiplayerMenuFragmentFactory;

public class EuchreMultiplayerMenuFragmentFactory extends MultiplayerMenuFragmentFactory
{
    public Class<? extends MultiplayerGameOptionsPreferenceFragment> getGameOptionsClass()
    {
        return  EuchreMultiplayerGameOptionsPreferenceFragment.class;
    }
}
