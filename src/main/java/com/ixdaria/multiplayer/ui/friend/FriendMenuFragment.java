/*
 * Shows a player's friends with their multiplayer status and lets them join a friend's table.
 * refreshFriendsList asks FriendService for the friend list, keeps it in friendInfos and, while
 * this fragment is the active menu, sends a get-friend-statuses message over the room server
 * connection. foundFriends, registered for FoundFriendStatusesNotification, pairs each stored
 * FriendInfo with its entry in the notification's user data, sorts the result and hands it to the
 * subclass-built adapter. The refreshing flag makes sure only one refresh is outstanding at a
 * time. onResume clears it and starts a refresh, and a failed table join starts another one.
 */
package com.ixdaria.multiplayer.ui.friend;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdaria.accountclient.FriendService;
import com.ixdaria.accountclient.model.FriendInfo;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.MessageFactory;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.ServerConnection;
import com.ixdaria.multiplayer.ui.MultiplayerFriendController;
import com.ixdaria.multiplayer.ui.MultiplayerFriendStatus;
import com.ixdaria.multiplayer.ui.MultiplayerMenuFragment;
import com.ixdaria.multiplayer.ui.R;
import com.ixdaria.multiplayer.ui.UserImageService;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the adapter through createFriendStatusAdapter and may change the ordering
 * through sortFriendStatuses.
 */
public abstract class FriendMenuFragment extends MultiplayerMenuFragment {

    protected NotificationCenter notificationCenter;

    protected ServerConnection roomServerConnection;

    protected MessageFactory messageFactory;

    protected FriendService friendService;

    /**
     * Friend list from the last successful refreshFriends call. It is null until one succeeds, and
     * foundFriends ignores notifications while it is null.
     */
    protected List<FriendInfo> friendInfos;

    /**
     * Sorted statuses from the last foundFriends that the fragment did not ignore. It is the same
     * list reference the adapter holds.
     */
    protected List<MultiplayerFriendStatus> friendStatuses;

    protected MultiplayerUiDelegate<?> multiplayerUIDelegate;

    protected MultiplayerFriendController multiplayerFriendController;

    /**
     * Set while a refresh is outstanding so overlapping refreshes are skipped. It is cleared when
     * statuses arrive, when no status request is sent, or on resume.
     */
    private boolean refreshing = false;

    /**
     * BaseAdapter's getCount and getView are not implemented here, so subclasses must implement
     * them and choose, for each row, between the send-request, no-friends and friend-status views
     * below.
     */
    protected abstract class MultiplayerFriendStatusAdapter extends BaseAdapter {

        /**
         * Null until setStatuses is first called, so a subclass's getCount must handle that case.
         */
        protected List<MultiplayerFriendStatus> statuses;

        protected UserImageService userImageService;

        protected MultiplayerController<?> multiplayerController;

        public MultiplayerFriendStatusAdapter() {
            DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
            DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        }

        /**
         * The click listener is attached only when the view is inflated. A recycled convertView is
         * returned unchanged and must already be a send_friend_request view.
         */
        protected View getSendFriendRequestView(View convertView, ViewGroup parent) {
            View friendRequestView = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                friendRequestView = inflater.inflate(R.layout.send_friend_request, parent, false);
                Button sendFriendRequestsButton = friendRequestView.findViewById(R.id.sendFriendRequestsButton);
                sendFriendRequestsButton.setOnClickListener(v -> sendFriendRequests());
            }
            else {
                friendRequestView = convertView;
            }
            return friendRequestView;
        }

        /**
         * Recycles convertView without checking its layout, so the caller must pass only a view
         * that came from this method.
         */
        protected View getNoFriendsView(View convertView, ViewGroup parent) {
            View friendView = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                friendView = inflater.inflate(R.layout.no_friends, parent, false);
            }
            else {
                friendView = convertView;
            }
            return friendView;
        }

        /**
         * The position is used directly as an index into statuses. A subclass that shows extra
         * rows must convert list positions before calling this.
         */
        protected View getFriendStatusView(int position, View convertView, ViewGroup parent) {
            return getFriendStatusView(statuses.get(position), convertView, parent);
        }

        protected View getFriendStatusView(MultiplayerFriendStatus friendStatus, View convertView, ViewGroup parent) {

            View friendStatusView = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                friendStatusView = inflater.inflate(R.layout.multiplayer_friend_status, parent, false);
            }
            else {
                friendStatusView = convertView;
            }

            // The cached path in UserImageService either answers at once from its expiring cache
            // or queues this view behind a request already in flight for the same user.
            ImageView friendImageView = friendStatusView.findViewById(R.id.imageViewPlayer);
            userImageService.loadImage(friendStatus.getFriendInfo().getUserId(), true, friendImageView);

            TextView nameTextView = friendStatusView.findViewById(R.id.textViewPlayerName);
            nameTextView.setText(friendStatus.getName());

            TextView statusTextView = friendStatusView.findViewById(R.id.textViewPlayerStatus);
            statusTextView.setText(friendStatus.getStatus());

            TextView infoTextView = friendStatusView.findViewById(R.id.textViewPlayerInfo);
            infoTextView.setText(friendStatus.getFriendInfo().getServiceUserName());

            TextView offlineTextView = friendStatusView.findViewById(R.id.textViewOffline);
            // The offline label is hidden for online friends and shown for everyone else.
            offlineTextView.setVisibility(friendStatus.isOnline() ? View.GONE : View.VISIBLE);

            // Show the join button only when the room+table can be joined
            GameButton joinButton = friendStatusView.findViewById(R.id.buttonJoinPlayer);
            joinButton.setVisibility(friendStatus.isJoinable() ? View.VISIBLE : View.INVISIBLE);
            // Rebound on every bind, so a recycled row joins the room and table of the friend it
            // now shows. The room is joined before the table.
            joinButton.setOnClickListener(v -> {
                multiplayerController.joinRoom(friendStatus.getRoomUniqueId());
                multiplayerController.joinTable(friendStatus.getTableUuid());
            });

            return friendStatusView;
        }

        /**
         * Stores the caller's list rather than a copy and redraws the list.
         */
        public void setStatuses(List<MultiplayerFriendStatus> statuses) {
            this.statuses = statuses;
            notifyDataSetChanged();
        }

        public void setUserImageService(UserImageService userImageService) {
            this.userImageService = userImageService;
        }

        public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
            this.multiplayerController = multiplayerController;
        }

        /**
         * No row objects are exposed through getItem, and every row reports id 0 from getItemId.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
    }

    /**
     * Called from this class's constructor, so an override runs before the subclass's own field
     * initializers and must not rely on them.
     */
    protected abstract MultiplayerFriendStatusAdapter createFriendStatusAdapter();

    protected MultiplayerFriendStatusAdapter friendStatusAdapter;

    public FriendMenuFragment() {
        super();
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "RoomServerConnection", "roomServerConnection");
        DependencyInjector.requestInjection(this, "MessageFactory", "messageFactory");
        DependencyInjector.requestInjection(this, "FriendService", "friendService");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerFriendController", "multiplayerFriendController");

        // The handler names given here match the public foundFriends and tableJoinFailed methods
        // below, and each takes a Notification. A rename must be made in both places.
        notificationCenter.addObserver(this, "foundFriends", "FoundFriendStatusesNotification");
        notificationCenter.addObserver(this, "tableJoinFailed", "MultiplayerTableJoinFailedNotification");

        // Created once per fragment, so the same adapter is reattached whenever the view is
        // recreated.
        friendStatusAdapter = createFriendStatusAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.join_friend, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh action from the join_friend menu starts a refresh and consumes the
        // selection.
        if (item.getItemId() == R.id.actionRefresh) {
            refreshFriendsList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void foundFriends(Notification notification) {
        // Cleared before the checks, so a status reply always ends the outstanding refresh, even
        // when it is otherwise ignored.
        refreshing = false;
        // A notification is dropped when this is not the active menu or when no friend list has
        // arrived yet.
        if (isActiveMenuFragment() && friendInfos != null) {
            Map<String, Object> userData = notification.getUserData();

            List<MultiplayerFriendStatus> friendStatuses = new ArrayList<MultiplayerFriendStatus>();
            for (FriendInfo friendInfo : friendInfos) {
                // User data is keyed by the decimal user id, so user 42 is looked up as "42". A
                // friend with no entry gets a null friendData.
                String userKey = Long.toString(friendInfo.getUserId());
                Map<String, Object> friendData = (Map<String, Object>)userData.get(userKey);
                MultiplayerFriendStatus friendStatus = new MultiplayerFriendStatus(friendInfo, friendData);
                friendStatuses.add(friendStatus);
            }

            // Sorting happens before the list is stored and published, so the adapter only ever
            // sees ordered statuses.
            sortFriendStatuses(friendStatuses);

            this.friendStatuses = friendStatuses;

            friendStatusAdapter.setStatuses(friendStatuses);
        }
    }

    // Sorts the statuses in their natural order; subclasses may override to sort differently
    protected void sortFriendStatuses(List<MultiplayerFriendStatus> friendStatuses) {
        // Collections.sort needs MultiplayerFriendStatus to be Comparable. Equal elements keep
        // their friendInfos order.
        Collections.sort(friendStatuses);
    }

    /**
     * When a join attempt fails, the list is re-fetched so joinability reflects the friend's
     * current state.
     */
    public void tableJoinFailed(Notification notification) {
        if (isActiveMenuFragment()) {
            refreshFriendsList();
        }
    }

    /**
     * On failure or while inactive, refreshing is cleared here because no status request is sent.
     * Otherwise it stays set until foundFriends or onResume.
     */
    public void refreshFriendsList() {
        // A call made while another refresh is outstanding does nothing. The only way out of that
        // state is foundFriends, the clears in the callback below, or onResume.
        if (!refreshing) {
            refreshing = true;
            friendService.refreshFriends(new FriendService.FriendCompletionHandler() {
                @Override
                public void onComplete(boolean success, List<FriendInfo> friendInfos) {
                    if (success) {
                        // The list is stored even when the fragment is inactive, so a later status
                        // notification can still be matched against it.
                        FriendMenuFragment.this.friendInfos = friendInfos;

                        // Only request the friend statuses while this fragment is active
                        if (isActiveMenuFragment()) {
                            // The status request lists every friend's id, in friendInfos order.
                            List<Long> userIds = new ArrayList<Long>();
                            for (FriendInfo friendInfo : friendInfos) {
                                userIds.add(Long.valueOf(friendInfo.getUserId()));
                            }
                            GameMessage gameMessage = messageFactory.createGetFriendStatusesMessage(userIds);
                            roomServerConnection.sendMessage(gameMessage);
                        }
                        else {
                            // No status request is sent here, so no foundFriends will arrive to
                            // clear the flag and it is cleared now.
                            refreshing = false;
                        }

                    }
                    else {
                        // The friend list failed, so nothing more will arrive for this refresh.
                        refreshing = false;
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reset because a refresh that was sent earlier may never get a reply, and it
        // would otherwise block this one.
        refreshing = false;
        refreshFriendsList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked and the refresh action would not
        // appear.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView friendListView = view.findViewById(R.id.listViewFriendStatus);
        // R.id.listViewFriendStatus must be present in the layout that the superclass inflates.
        friendListView.setAdapter(friendStatusAdapter);
    }

    public void sendFriendRequests() {
        multiplayerFriendController.sendFriendRequests(this);
    }

    public ListView getFriendStatusListView() {
        // getView returns null before the view is created and after it is destroyed, so call this
        // only while the view exists.
        View view = getView();
        return view.findViewById(R.id.listViewFriendStatus);
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setRoomServerConnection(ServerConnection roomServerConnection) {
        this.roomServerConnection = roomServerConnection;
    }

    public void setMessageFactory(MessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    public void setFriendService(FriendService friendService) {
        this.friendService = friendService;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setMultiplayerFriendController(MultiplayerFriendController multiplayerFriendController) {
        this.multiplayerFriendController = multiplayerFriendController;
    }
}
