/*
 * Shows the friend list with a send-request row at the top and lets the player unfriend someone
 * through a popup menu on each row, after a confirmation dialog. The adapter shifts positions by
 * one for that leading row and shows a no-friends row when the list is empty.
 */
package com.ixdaria.multiplayer.ui.friend;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ixdaria.multiplayer.ui.MultiplayerFriendStatus;
import com.ixdaria.multiplayer.ui.R;

public class JoinFriendMenuFragment extends FriendMenuFragment {
	@Override
	public int getLayoutId() {
		return R.layout.join_friend_fragment;
	}

	@Override
	public String getTitle() {
		return "Friends";
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView listViewFriendStatus = view.findViewById(R.id.listViewFriendStatus);
		// Lets rows draw into the list's padding while scrolling instead of being clipped at the
		// padding edge.
		listViewFriendStatus.setClipToPadding(false);
	}

	@Override
	protected MultiplayerFriendStatusAdapter createFriendStatusAdapter() {
		return new MultiplayerJoinFriendStatusAdapter();
	}

	@Override
	protected boolean applyInsetsToRootView() {
		return false;
	}

	private class MultiplayerJoinFriendStatusAdapter extends MultiplayerFriendStatusAdapter {
		private MultiplayerJoinFriendStatusAdapter() {
			super();
		}

		public int getCount() {
			if (statuses == null) {
				return 0;
			} else {
				// Position 0 is the send-request row, followed by the statuses; an empty list
				// still gets one no-friends row. With 0 statuses the count is 2: position 0 is
				// type 2, and position 1 is type 1 because 1 - 1 < 0 is false.
				return Math.max(1, statuses.size()) + 1;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int i) {
			if (i == 0) {
				return 2;
			} else if (i - 1 < statuses.size()) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			int viewTypeForPosition = getItemViewType(i);
			switch (viewTypeForPosition) {
				case 0:
					// Subtracts one to turn the list position into an index into statuses,
					// skipping the leading row.
					return getFriendStatusView(i - 1, convertView, parent);
				case 1:
					return getNoFriendsView(convertView, parent);
				case 2:
					return getSendFriendRequestView(convertView, parent);
				default:
					return null;
			}
		}

		@Override
		protected View getFriendStatusView(int i, View convertView, ViewGroup parent) {
			View view = super.getFriendStatusView(i, convertView, parent);

			MultiplayerFriendStatus status = statuses.get(i);
			ImageButton popupMenuButton = view.findViewById(R.id.buttonPlayerPopupMenu);
			popupMenuButton.setVisibility(View.VISIBLE);
			popupMenuButton.setOnClickListener(v -> {
				PopupMenu popupMenu = new PopupMenu(getActivity(), popupMenuButton);
				// Unfriend is the only entry, so the click listener below does not check the item
				// id.
				popupMenu.getMenu().add(Menu.NONE, 1, 1, "Unfriend");
				popupMenu.setOnMenuItemClickListener(item -> {
					String messageText = String.format("Are you sure that you want to unfriend %s?", status.getFriendInfo().getDisplayName());
					multiplayerUIDelegate.displayConfirmDialog("Unfriend Player", messageText, "Cancel", null, "Unfriend",
							() -> {
								// The unfriend request's response is ignored; the friend is
								// removed from friendStatuses and the list is refreshed at once,
								// without waiting for the server.
								friendService.unfriendUser(status.getFriendInfo().getUserId(), response -> {
								});
								friendStatuses.remove(status);
								notifyDataSetChanged();
							});
					return true;
				});
				popupMenu.show();
			});

			return view;
		}
	}
}
