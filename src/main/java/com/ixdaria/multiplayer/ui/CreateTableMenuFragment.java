package com.ixdaria.multiplayer.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts a new game in the current room: the game's options screen (the fragment factory's
 * getGameOptionsClass) and "Create Game". The room server keeps a room's tables itself, so the
 * game is created at a free table of the room (nobody seated, no game), preferably one whose
 * options are the selected ones; once it is joined, it is made public or private as selected.
 * Without a current room the screen goes back.
 */
public class CreateTableMenuFragment extends MultiplayerMenuFragment {

    private static final String GameOptionsFragmentTag = "MultiplayerGameOptions";

    protected MultiplayerController<?> multiplayerController;
    protected MultiplayerState multiplayerState;
    protected MultiplayerUiDelegate<?> multiplayerUIDelegate;
    protected NotificationCenter notificationCenter;

    /**
     * The table asked for and whether to make it public, until it is joined or the join fails.
     */
    private String awaitingTableUuid;
    private boolean awaitingPublicGame;

    public CreateTableMenuFragment() {
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // Registered for the fragment's life: the join is answered after this screen has given way
        // to the table.
        notificationCenter.addObserver(this, "tableJoined", "MultiplayerTableJoinedNotification");
        notificationCenter.addObserver(this, "tableJoinFailed", "MultiplayerTableJoinFailedNotification");
    }

    @Override
    public int getLayoutId() {
        return R.layout.multiplayer_create_table_fragment;
    }

    @Override
    public String getTitle() {
        return "Create Game";
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Class<? extends MultiplayerGameOptionsPreferenceFragment> gameOptionsClass = fragmentFactory.getGameOptionsClass();
        // A recreated fragment gets its child back from the FragmentManager.
        if (gameOptionsClass != null && getChildFragmentManager().findFragmentByTag(GameOptionsFragmentTag) == null) {
            try {
                getChildFragmentManager().beginTransaction()
                        .add(R.id.gameOptionsContainer, gameOptionsClass.newInstance(), GameOptionsFragmentTag)
                        .commit();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        view.findViewById(R.id.buttonCreateGame).setOnClickListener(v -> createGame());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (multiplayerState.getCurrentRoom() == null) {
            getActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        notificationCenter.removeObserver(this);
    }

    protected MultiplayerGameOptionsPreferenceFragment getGameOptionsFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(GameOptionsFragmentTag);
        return (fragment instanceof MultiplayerGameOptionsPreferenceFragment) ? (MultiplayerGameOptionsPreferenceFragment) fragment : null;
    }

    protected void createGame() {
        // One request at a time.
        if (awaitingTableUuid != null || multiplayerState.getCurrentTable() != null) {
            return;
        }

        MultiplayerGameOptionsPreferenceFragment gameOptionsFragment = getGameOptionsFragment();
        Map<String, Object> options = (gameOptionsFragment != null) ? gameOptionsFragment.getSelectedGameOptions() : new HashMap<>();

        TableInfo table = findFreeTable(multiplayerState.getCurrentRoomTables(), options);
        if (table == null) {
            multiplayerUIDelegate.displayAlert("No Free Tables", "Every table in this room is in use. Please try again soon or choose another room.");
            return;
        }

        awaitingTableUuid = table.getUuid();
        awaitingPublicGame = (gameOptionsFragment != null) && gameOptionsFragment.isPublicGameSelected();
        multiplayerController.joinTable(table.getUuid());
    }

    /**
     * A table nobody sits at and no game runs on; among those, the first whose options hold every
     * selected option, else the first.
     */
    protected TableInfo findFreeTable(List<TableInfo> tables, Map<String, Object> options) {
        TableInfo freeTable = null;

        for (TableInfo table : tables) {
            if (table.isMatchmaking() || table.isActiveGame() || !table.isAvailable() || !table.getPlayers().isEmpty()) {
                continue;
            }

            if (optionsMatch(table.getOptions(), options)) {
                return table;
            }
            if (freeTable == null) {
                freeTable = table;
            }
        }

        return freeTable;
    }

    private static boolean optionsMatch(Map<String, Object> tableOptions, Map<String, Object> options) {
        if (tableOptions == null) {
            return options.isEmpty();
        }

        for (Map.Entry<String, Object> option : options.entrySet()) {
            Object tableValue = tableOptions.get(option.getKey());
            Object value = option.getValue();

            boolean equal = (tableValue instanceof Number && value instanceof Number)
                    ? ((Number) tableValue).doubleValue() == ((Number) value).doubleValue()
                    : String.valueOf(tableValue).equals(String.valueOf(value));
            if (!equal) {
                return false;
            }
        }

        return true;
    }

    public void tableJoined(Notification notification) {
        TableInfo table = multiplayerState.getCurrentTable();

        if (awaitingTableUuid != null && table != null && awaitingTableUuid.equals(table.getUuid())) {
            awaitingTableUuid = null;
            multiplayerController.makePublicGame(awaitingPublicGame);
        }
    }

    public void tableJoinFailed(Notification notification) {
        String tableUuid = (String) notification.getUserInfoKey("MultiplayerTableUuidUserInfoKey");

        if (awaitingTableUuid != null && awaitingTableUuid.equals(tableUuid)) {
            awaitingTableUuid = null;

            if (isActiveMenuFragment()) {
                multiplayerUIDelegate.displayAlert("Unable to Create Game", "That table was taken meanwhile. Please try again.");
            }
        }
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
