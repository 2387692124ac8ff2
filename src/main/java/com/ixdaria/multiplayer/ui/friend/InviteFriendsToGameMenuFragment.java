/*
 * Lets the player pick online friends who are not already at a table and send them one invitation
 * for the current room and table. The adapter splits incoming statuses into online, offline and
 * in-game sections with header rows, and keeps a set of selected user ids. Each tap on a row and
 * each status refresh re-checks whether the send menu item is enabled. Choosing send builds the
 * message from the selection and the state's current room and table, sends it over the room server
 * connection, and finishes the activity whether or not anything was sent.
 */
package com.ixdaria.multiplayer.ui.friend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdaria.android.Resources;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.multiplayer.ui.MultiplayerFriendStatus;
import com.ixdaria.multiplayer.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class InviteFriendsToGameMenuFragment extends FriendMenuFragment {

	public InviteFriendsToGameMenuFragment() {
		// Asks the injector to supply the MultiplayerState dependency into the multiplayerState
		// property; setMultiplayerState below is the setter for that field.
		DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
	}

	private MultiplayerState multiplayerState;

	/**
	 * Stays null until the options menu is created, so validateSendInvitationsMenuItem checks for
	 * null before touching it.
	 */
	private MenuItem sendInvitationsMenuItem;

	@Override
	public int getLayoutId() {
		return R.layout.invite_friends_fragment;
	}

	@Override
	public String getTitle() {
		return "Invite Friends";
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.invite_friends, menu);

		sendInvitationsMenuItem = menu.findItem(R.id.actionSendInvitations);
		// Sets the item's initial enabled state from any selection the adapter already holds, for
		// example when the menu is built again.
		validateSendInvitationsMenuItem();

		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.actionSendInvitations) {
			RoomInfo room = multiplayerState.getCurrentRoom();
			TableInfo table = multiplayerState.getCurrentTable();
			Set<Long> selectedUserIds = ((MultiplayerInviteFriendsToGameStatusAdapter) friendStatusAdapter).getSelectedUserIds();
			// Nothing is sent without a current room, a current table and at least one selected
			// id, but the activity still finishes below.
			if (room != null && table != null && selectedUserIds.size() > 0) {
				// The TreeSet is copied into a list, so the ids are sent in ascending order.
				GameMessage message = messageFactory.createInviteFriendsMessage(new ArrayList<>(selectedUserIds), room.getUniqueId(), table.getUuid());
				roomServerConnection.sendMessage(message);
			}

			getActivity().finish();
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Runs on menu creation and after every selection or status change, so the item is enabled
	 * exactly when at least one id is selected.
	 */
	private void validateSendInvitationsMenuItem() {
		if (sendInvitationsMenuItem != null) {
			Set<Long> selectedUserIds = ((MultiplayerInviteFriendsToGameStatusAdapter) friendStatusAdapter).getSelectedUserIds();
			sendInvitationsMenuItem.setEnabled(selectedUserIds.size() > 0);
		}
	}

	@Override
	protected MultiplayerFriendStatusAdapter createFriendStatusAdapter() {
		return new MultiplayerInviteFriendsToGameStatusAdapter();
	}

	public void setMultiplayerState(MultiplayerState multiplayerState) {
		this.multiplayerState = multiplayerState;
	}

	private class MultiplayerInviteFriendsToGameStatusAdapter extends MultiplayerFriendStatusAdapter {

		/**
		 * Mixes headers and statuses in display order; it stays null until setStatuses first runs,
		 * so getCount reports 0 before then.
		 */
		private List<Object> sortedStatusesWithHeaderObjects = null;
		/**
		 * The selection survives status refreshes, except for friends found at a table, whose ids
		 * setStatuses removes.
		 */
		private Set<Long> selectedUserIds = new TreeSet<>();

		public MultiplayerInviteFriendsToGameStatusAdapter() {
			super();
		}

		public int getCount() {
			if (sortedStatusesWithHeaderObjects == null) {
				return 0;
			} else {
				// The list rows are followed by one send-request row, and an empty list still
				// reserves one row for the no-friends view. With 0 items the count is 2: position
				// 0 equals size, so it is type 2, and position 1 is type 1. With 3 items the count
				// is 4, and position 3 is the send-request row.
				return Math.max(1, sortedStatusesWithHeaderObjects.size()) + 1;
			}
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 is a friend row, 1 the no-friends row, 2 the send-request row and 3 a section
			// header; ListView needs this count to cover every value getItemViewType returns.
			return 4;
		}

		@Override
		public int getItemViewType(int i) {
			if (i < sortedStatusesWithHeaderObjects.size()) {
				Object object = sortedStatusesWithHeaderObjects.get(i);
				if (object instanceof FriendStatusHeader) {
					return 3;
				}

				return 0;
			} else if (i == sortedStatusesWithHeaderObjects.size()) {
				return 2;
			} else {
				return 1;
			}
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			int viewTypeForPosition = getItemViewType(i);
			switch (viewTypeForPosition) {
				case 0: {
					View view = getFriendStatusView((MultiplayerFriendStatus) sortedStatusesWithHeaderObjects.get(i), convertView, parent);

					// Decide whether or not a divider should be displayed on the bottom of the view.
					boolean isLastInSection = false;
					// The divider is hidden on the final row and on any row followed by a header,
					// so each section ends without a bottom line.
					if (i + 1 >= sortedStatusesWithHeaderObjects.size() || sortedStatusesWithHeaderObjects.get(i + 1) instanceof FriendStatusHeader) {
						isLastInSection = true;
					}
					View viewBottomDivider = view.findViewById(R.id.viewBottomDivider);
					if (isLastInSection) {
						viewBottomDivider.setVisibility(View.GONE);
					} else {
						viewBottomDivider.setVisibility(View.VISIBLE);
					}

					return view;
				}
				case 1:
					return getNoFriendsView(convertView, parent);
				case 2:
					return getSendFriendRequestView(convertView, parent);
				case 3:
					return getHeaderView((FriendStatusHeader) sortedStatusesWithHeaderObjects.get(i), convertView, parent);
				default:
					return null;
			}
		}

		private View getHeaderView(FriendStatusHeader sectionHeader, View convertView, ViewGroup parent) {
			View headerView = convertView;
			// ListView passes back only views of the same type, so a recycled convertView is
			// already a header layout.
			if (headerView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				headerView = inflater.inflate(R.layout.multiplayer_friend_status_header, parent, false);
			}

			TextView titleView = headerView.findViewById(R.id.textViewTitle);
			titleView.setText(sectionHeader.getTitle());

			return headerView;
		}

		@Override
		protected View getFriendStatusView(MultiplayerFriendStatus status, View convertView, ViewGroup parent) {
			View view = super.getFriendStatusView(status, convertView, parent);

			long userId = status.getFriendInfo().getUserId();
			CheckBox checkbox = view.findViewById(R.id.checkBoxPlayer);
			// Friends at a table cannot be selected: the checkbox is hidden but keeps its space
			// (INVISIBLE), and the click listener is cleared below.
			if (status.isAtTable()) {
				checkbox.setVisibility(View.INVISIBLE);
			} else {
				checkbox.setVisibility(View.VISIBLE);
			}
			// The checked state and background are rebuilt from the set on every bind, because a
			// recycled view may still show another friend's state.
			checkbox.setChecked(selectedUserIds.contains(userId));

			View boundedContainer = view.findViewById(R.id.friendStatusBoundedContainer);
			boundedContainer.setBackground(selectedUserIds.contains(userId) ? Resources.drawable(R.color.multiplayer_friend_status_selected_background) : null);

			ImageButton popupMenuButton = view.findViewById(R.id.buttonPlayerPopupMenu);
			popupMenuButton.setVisibility(View.GONE);

			if (status.isAtTable()) {
				view.setOnClickListener(null);
			} else {
				// A tap updates the set and this row's views directly instead of calling
				// notifyDataSetChanged, then re-checks the menu item.
				view.setOnClickListener(v -> {
					if (selectedUserIds.contains(userId)) {
						selectedUserIds.remove(userId);
						checkbox.setChecked(false);
						boundedContainer.setBackground(null);
					} else {
						selectedUserIds.add(userId);
						checkbox.setChecked(true);
						boundedContainer.setBackground(Resources.drawable(R.color.multiplayer_friend_status_selected_background));
					}
					selectedFriendsDidChange();
				});
			}

			GameButton joinButton = view.findViewById(R.id.buttonJoinPlayer);
			joinButton.setVisibility(View.INVISIBLE);

			return view;
		}

		public Set<Long> getSelectedUserIds() {
			// Returns the live set rather than a copy; the send handler copies it into a new list
			// before building the message.
			return selectedUserIds;
		}

		protected void selectedFriendsDidChange() {
			validateSendInvitationsMenuItem();
		}

		@Override
		public void setStatuses(List<MultiplayerFriendStatus> sortedStatuses) {
			List<MultiplayerFriendStatus> onlineFriends = new ArrayList<>();
			List<MultiplayerFriendStatus> offlineFriends = new ArrayList<>();
			List<MultiplayerFriendStatus> friendsAtTables = new ArrayList<>();
			for (MultiplayerFriendStatus status : sortedStatuses) {
				// Online and not at a table goes to online. Offline goes to offline, even if the
				// status says it is at a table. Online and at a table goes to unavailable and is
				// deselected.
				if (status.isOnline() && !status.isAtTable()) {
					onlineFriends.add(status);
				} else if (!status.isOnline()) {
					offlineFriends.add(status);
				} else {
					friendsAtTables.add(status);
					selectedUserIds.remove(status.getFriendInfo().getUserId());
				}
			}

			// Create the list of objects that includes the headers.
			sortedStatusesWithHeaderObjects = new ArrayList<>();
			// Empty sections are left out together with their headers; the sections appear in the
			// order online, offline, unavailable, and each keeps the input order.
			if (onlineFriends.size() > 0) {
				sortedStatusesWithHeaderObjects.add(new FriendStatusHeader("Online Friends"));
				sortedStatusesWithHeaderObjects.addAll(onlineFriends);
			}
			if (offlineFriends.size() > 0) {
				sortedStatusesWithHeaderObjects.add(new FriendStatusHeader("Offline Friends"));
				sortedStatusesWithHeaderObjects.addAll(offlineFriends);
			}
			if (friendsAtTables.size() > 0) {
				sortedStatusesWithHeaderObjects.add(new FriendStatusHeader("Unavailable Friends (In a Game)"));
				sortedStatusesWithHeaderObjects.addAll(friendsAtTables);
			}

			// Handle the normal functionality.
			super.setStatuses(sortedStatuses);

			// Runs after the pruning above, so a selection emptied by friends joining tables
			// disables the send item.
			selectedFriendsDidChange();
		}
	}

	/**
	 * Marks a header row in the mixed list; getItemViewType and getView tell it apart from a
	 * status with instanceof.
	 */
	protected static class FriendStatusHeader {
		String title;

		public FriendStatusHeader(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}
	}
}
