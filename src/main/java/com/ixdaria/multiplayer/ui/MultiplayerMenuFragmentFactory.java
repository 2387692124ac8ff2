package com.ixdaria.multiplayer.ui;

import com.ixdaria.cardgame.ui.options.AvatarSelectionFragment;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.friend.InviteFriendsToGameMenuFragment;

/**
 * Names the fragment class of each multiplayer menu screen, so a game can replace a screen with
 * its own subclass. Registered as "MultiplayerMenuFragmentFactory", under that id whatever the
 * subclass.
 */
public class MultiplayerMenuFragmentFactory {

    public MultiplayerMenuFragmentFactory() {
        DependencyInjector.registerObject(this, "MultiplayerMenuFragmentFactory");
    }

    public Class<? extends MultiplayerMenuFragment> getMainMenuClass() {
        return MainMenuFragment.class;
    }

    public Class<? extends MultiplayerMenuFragment> getJoinRoomClass() {
        return JoinRoomMenuFragment.class;
    }

    public Class<? extends MultiplayerMenuFragment> getTableListClass() {
        return TableListMenuFragment.class;
    }

    public Class<? extends MultiplayerMenuFragment> getCreateTableClass() {
        return CreateTableMenuFragment.class;
    }

    public Class<? extends MultiplayerMenuFragment> getJoinPoolClass() {
        return JoinPoolMenuFragment.class;
    }

    public Class<? extends MultiplayerMenuFragment> getPoolWaitingClass() {
        return PoolWaitingMenuFragment.class;
    }

    public Class<? extends MultiplayerMenuFragment> getRatingClass() {
        return RatingMenuFragment.class;
    }

    public Class<? extends MultiplayerMenuFragment> getAccountClass() {
        return AccountMenuFragment.class;
    }

    public Class<? extends MultiplayerMenuFragment> getAddTokensClass() {
        return AddTokensMenuFragment.class;
    }

    public Class<? extends MultiplayerMenuFragment> getEditProfileClass() {
        return EditProfileMenuFragment.class;
    }

    public Class<? extends MultiplayerMenuFragment> getAvatarSelectionClass() {
        return AvatarSelectionFragment.class;
    }

    public Class<? extends MultiplayerMenuFragment> getInviteFriendsClass() {
        return InviteFriendsToGameMenuFragment.class;
    }

    /**
     * The preferences of a new table's game options, shown on the create-table screen; null for a
     * game that has none.
     */
    public Class<? extends MultiplayerGameOptionsPreferenceFragment> getGameOptionsClass() {
        return null;
    }
}
