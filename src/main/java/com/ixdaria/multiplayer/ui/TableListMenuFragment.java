/*
 * A menu fragment that asks for state, the UI delegate and the notification center at
 * construction. onResume checks that there is a current room, subscribes to table-update and
 * join-failure notifications, and draws the tables it already knows. onPause unsubscribes, so only
 * a resumed screen reacts. Both the notification path and onResume end in updateTables, which
 * hands the list to the TableListView. The title is the current room's name.
 */
package com.ixdaria.multiplayer.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.multiplayer.ui.tablelist.TableListView;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.List;

/**
 * The tables of the current room, each with its seats: tapping a free seat joins the table there
 * (TableListTable). The list follows MultiplayerRoomTablesUpdatedNotification; "No games
 * available" shows while no table can be joined. "Create Game" opens the create-table screen.
 * Without a current room there is nothing to show, and the screen goes back.
 */
public class TableListMenuFragment extends MultiplayerMenuFragment {

    /**
     * Protected so subclasses can use these; each is filled through its setter.
     */
    protected MultiplayerState multiplayerState;
    protected MultiplayerUiDelegate<?> multiplayerUIDelegate;
    protected NotificationCenter notificationCenter;

    public TableListMenuFragment() {
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    }

    @Override
    public int getLayoutId() {
        return R.layout.multiplayer_table_list_fragment;
    }

    @Override
    public String getTitle() {
        RoomInfo room = multiplayerState.getCurrentRoom();
        // "Tables" is the fallback title when there is no current room.
        return (room != null) ? room.getName() : "Tables";
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The target screen comes from the inherited fragmentFactory, so a game that overrides
        // getCreateTableClass gets its own create-table screen here.
        view.findViewById(R.id.buttonCreateGame).setOnClickListener(v -> showMenuActivity(fragmentFactory.getCreateTableClass(), null));
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no current room, the screen goes back through the activity's back dispatcher
        // instead of drawing an empty list; nothing is subscribed and no table data is read.
        if (multiplayerState.getCurrentRoom() == null) {
            // Left the room meanwhile (or never joined one): back to the room list.
            getActivity().getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        // These registrations pair with the removals in onPause: a registration without its
        // removal would leave the fragment receiving notifications while paused. The method names
        // are passed as strings and must match the public methods below.
        notificationCenter.addObserver(this, "roomTablesDidUpdate", "MultiplayerRoomTablesUpdatedNotification");
        notificationCenter.addObserver(this, "tableJoinFailed", "MultiplayerTableJoinFailedNotification");

        // Draws the current tables right away, because notifications that arrived while the screen
        // was paused were not observed.
        updateTables(multiplayerState.getCurrentRoomTables());
    }

    @Override
    public void onPause() {
        super.onPause();

        notificationCenter.removeObserver(this, "MultiplayerRoomTablesUpdatedNotification");
        notificationCenter.removeObserver(this, "MultiplayerTableJoinFailedNotification");
    }

    public void roomTablesDidUpdate(Notification notification) {
        // The notification's user info under this key is cast, unchecked, to a List<TableInfo>. A
        // null value is ignored by updateTables.
        updateTables((List<TableInfo>) notification.getUserInfoKey("MultiplayerRoomTablesUpdatedArrayKey"));
    }

    public void tableJoinFailed(Notification notification) {
        // The alert is shown only while this fragment is the active menu fragment.
        if (isActiveMenuFragment()) {
            multiplayerUIDelegate.displayAlert("Unable to Join", "That seat is no longer available. Please choose another one.");
        }
    }

    protected void updateTables(List<TableInfo> tables) {
        View view = getView();
        // Nothing happens when the view is gone or the list is null; an empty list is still passed
        // on to the view.
        if (view != null && tables != null) {
            TableListView tableListView = view.findViewById(R.id.tableListView);
            tableListView.updateTables(tables);
        }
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
