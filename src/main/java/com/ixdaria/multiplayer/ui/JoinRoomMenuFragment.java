/*
 * Shows the rooms held in the multiplayer state as a list sorted by skill level and then by name,
 * and lets the user join a room that is not full. When the joined notification arrives for the
 * room picked here, it opens either the table list or the table-creation screen, depending on the
 * mode passed in the arguments. The constructor subscribes to room-update and room-joined
 * notifications, which feed processUpdatedRooms and roomJoined. awaitingRoomUniqueId ties a click
 * to the later joined notification, and onPause clears it.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixdaria.android.view.GameMenuButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JoinRoomMenuFragment extends MultiplayerMenuFragment
{
    public enum Mode
    {
        Browse,
        CreateTable
    }

    /**
     * Reads the enclosing fragment's rooms field on every call, so replacing that list and calling
     * roomsUpdated is enough to refresh the rows.
     */
    public class RoomListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return rooms.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused, and a row is inflated only when none is passed in.
            if ( convertView == null )
            {
                LayoutInflater in = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = in.inflate(R.layout.game_menu_button_fragment, null);
            }

            // Text, enabled state and click listener are set again for every row, so a recycled
            // row never keeps the previous room's values.
            final RoomInfo info = rooms.get(position);

            GameMenuButton button = convertView.findViewById(R.id.gameMenuButton);
            button.setArrow(true);

            button.setText(info.getName());
            button.setEnabled(!info.isFull());

            button.setOnClickListener(v -> selectRoom(info));

            TextView playerCountTextView = convertView.findViewById(R.id.textViewRightLabel);
            // A full room shows "Full"; otherwise a count of 1 gives "1 Player" and a count of 3
            // gives "3 Players".
            playerCountTextView.setText(info.isFull() ? "Full" : String.format("%d Player%s", info.getPlayerCount(), (info.getPlayerCount() == 1) ? "" : "s"));

            return convertView;
        }

        public void roomsUpdated()
        {
            notifyDataSetChanged();
        }
    }

    protected MultiplayerController<?> multiplayerController;
    protected MultiplayerState multiplayerState;
    protected Mode mode;
    protected String awaitingRoomUniqueId;
    protected NotificationCenter notificationCenter;
    protected List<RoomInfo> rooms;
    protected RoomListAdapter listAdapter;

    public JoinRoomMenuFragment()
    {
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // These calls use notificationCenter right after the injection requests, so they rely on
        // those requests having set the field through the setter below.
        notificationCenter.addObserver(this, "roomsDidUpdate", "MultiplayerRoomsUpdatedNotification");
        notificationCenter.addObserver(this, "roomJoined", "MultiplayerRoomJoinedNotification");

        rooms = new ArrayList<>();
        listAdapter = new RoomListAdapter();
    }

    @Override
    public void initializeWithArguments(Bundle arguments)
    {
        super.initializeWithArguments(arguments);
        // The arguments must carry "mode" as the exact name of a Mode constant, as
        // MainMenuFragment passes with Mode.Browse.name(). A missing or misspelled value makes
        // valueOf throw.
        mode = Mode.valueOf(arguments.getString("mode"));
    }

    @Override
    public String getTitle()
    {
        return "Select Game Room";
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.join_room_fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The current room is left before browsing. The cached rooms are shown at once, and the
        // browse result arrives later through roomsDidUpdate.
        multiplayerController.leaveRoom();
        multiplayerController.browseRooms();
        processUpdatedRooms(multiplayerState.getCurrentRooms());
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ListView roomsListView = view.findViewById(R.id.listViewRooms);
        roomsListView.setAdapter(listAdapter);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Once the screen is paused, a join that completes later no longer matches and does not
        // navigate.
        awaitingRoomUniqueId = null;
    }

    public void roomJoined(Notification notification)
    {
        RoomInfo info = multiplayerState.getCurrentRoom();
        // Navigation happens only if this fragment is active, a join was requested here, and the
        // joined room's id equals that request. Joins started anywhere else are ignored.
        if ( isActiveMenuFragment() && (awaitingRoomUniqueId != null) && (info != null) && awaitingRoomUniqueId.equals(info.getUniqueId()) )
        {
            switch ( mode )
            {
                case Browse:
                    showMenuActivity(fragmentFactory.getTableListClass(), null);
                    break;
                case CreateTable:
                    showMenuActivity(fragmentFactory.getCreateTableClass(), null);
                    break;
            }
        }
    }

    public void roomsDidUpdate(Notification notification)
    {
        List<RoomInfo> rooms = (List<RoomInfo>)notification.getUserInfoKey("MultiplayerRoomsUpdatedArrayKey");
        processUpdatedRooms(rooms);
    }

    protected void selectRoom(RoomInfo info)
    {
        // The id is stored before joinRoom is called, so it is already in place when the joined
        // notification is checked.
        awaitingRoomUniqueId = info.getUniqueId();
        multiplayerController.joinRoom(awaitingRoomUniqueId);
    }

    protected void processUpdatedRooms(List<RoomInfo> newRooms)
    {
        // Sorting a copy leaves the list passed in unchanged.
        rooms = new ArrayList<>(newRooms);

        Collections.sort(rooms, new Comparator<RoomInfo>() {
            @Override
            public int compare(RoomInfo stateInfo, RoomInfo other)
            {
                // Ascending skill level, with ties broken by name. For example, (2,"B"), (1,"Z")
                // and (2,"A") sort as Z, A, B.
                if ( stateInfo.getSkillLevel() != other.getSkillLevel() )
                {
                    return stateInfo.getSkillLevel() - other.getSkillLevel();
                }
                else
                {
                    return stateInfo.getName().compareTo(other.getName());
                }
            }
        });

        // The adapter reads the rooms field directly, so only a change notice is needed.
        listAdapter.roomsUpdated();
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController)
    {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState)
    {
        this.multiplayerState = multiplayerState;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter)
    {
        this.notificationCenter = notificationCenter;
    }
}
