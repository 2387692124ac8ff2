/*
 * Matchmaking screen that lists the available pools under a rating row and joins the pool the
 * player taps. Pool lists arrive two ways: onResume asks the controller to browse and then shows
 * the pools already held in the shared state, while later updates come through the notification
 * center to poolsDidUpdate; both go through processUpdatedPools, which replaces the list and
 * refreshes the adapter. On resume the player's rating is read from the cache and also requested
 * anew, and the first row is redrawn when the answer arrives.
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

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.model.UserRating;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.view.GameMenuButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDelegate;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.MatchmakingPoolInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class JoinPoolMenuFragment extends MultiplayerMenuFragment {
    /**
     * Config key registered with a default of false in the constructor; when true, each pool row
     * shows its player count.
     */
    protected static final String MultiplayerShowPoolPlayerCountAppConfigKey = "MultiplayerShowPoolPlayerCount";

    protected List<MatchmakingPoolInfo> pools;
    protected UserRating userRating;
    protected PoolListAdapter listAdapter;

    protected AppConfig appConfig;
    protected AccountService accountService;
    protected MultiplayerController<?> multiplayerController;
    protected MultiplayerState multiplayerState;
    protected MultiplayerDelegate multiplayerDelegate;
    protected NotificationCenter notificationCenter;

    public JoinPoolMenuFragment() {
        super();

        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

        // The observer is registered with the string "poolsDidUpdate", which matches the handler
        // below. This line and the next dereference injected fields, so they rely on those fields
        // being set by the time requestInjection returns.
        this.notificationCenter.addObserver(this, "poolsDidUpdate", "MultiplayerPoolsUpdatedNotification");
        this.appConfig.registerDefaultValue(MultiplayerShowPoolPlayerCountAppConfigKey, false);

        this.pools = new ArrayList<>();
        this.listAdapter = new PoolListAdapter();
    }

    @Override
    public int getLayoutId() {
        return R.layout.join_pool_fragment;
    }

    @Override
    public String getTitle() {
        return "Select Game Options";
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the asynchronous rating request, then reads the cached rating at once so the
        // first row has a value; a later callback replaces it.
        refreshRating();
        this.userRating = this.accountService.getCurrentUserRating();
        this.multiplayerController.browsePools();

        // Shows the pools already known while the browse request is in flight; newer lists arrive
        // through poolsDidUpdate.
        processUpdatedPools(this.multiplayerState.getCurrentPools());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listViewPools = (ListView)view.findViewById(R.id.listViewPools);
        listViewPools.setAdapter(this.listAdapter);
    }

    public void refreshRating() {
        this.accountService.requestCurrentUserRating(new AccountService.RequestCurrentUserRatingCompletionHandler() {
            @Override
            public void onSuccess(UserRating rating) {
                JoinPoolMenuFragment.this.userRating = rating;
                JoinPoolMenuFragment.this.listAdapter.ratingUpdated();
            }

            @Override
            public void onFailure() {

            }
        });
    }

    public void showRating() {
        showMenuActivity(this.fragmentFactory.getRatingClass(), null);
    }

    public void poolsDidUpdate(Notification notification) {
        // The notification payload is cast unchecked to a list of pools under this key.
        List<MatchmakingPoolInfo> poolList = (List<MatchmakingPoolInfo>)notification.getUserInfoKey("MultiplayerPoolsUpdatedArrayKey");
        processUpdatedPools(poolList);
    }

    protected void selectPool(MatchmakingPoolInfo pool) {
        // The join is sent even if the fragment is detached; the move to the waiting screen
        // happens only while an activity is attached.
        this.multiplayerController.joinPool(pool.getOptions());

        if (getActivity() != null) {
            showMenuActivity(this.fragmentFactory.getPoolWaitingClass(), null);
        }
    }

    protected void processUpdatedPools(List<MatchmakingPoolInfo> poolList) {
        // Copies the list so later changes by the caller do not change the adapter's rows; a null
        // list throws here.
        this.pools = new ArrayList<>(poolList);
        this.listAdapter.poolsUpdated();
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerDelegate(MultiplayerDelegate multiplayerDelegate) {
        this.multiplayerDelegate = multiplayerDelegate;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Row 0 is always the rating row and rows 1 and up are pools shifted by one, so with 3 pools
     * getCount is 4 and row 2 shows pools.get(1).
     */
    public class PoolListAdapter extends BaseAdapter {
        @Override
        public int getViewTypeCount() {
            // Two view types, one per layout, so a recycled convertView always matches the layout
            // its row needs.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }

            return 1;
        }

        @Override
        public int getCount() {
            return JoinPoolMenuFragment.this.pools.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built straight from the pools list, so item lookup and ids are not used.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (position == 0) {
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.join_pool_rating_button, null);
                }

                View layoutRatingContainer = view.findViewById(R.id.layoutRatingContainer);
                layoutRatingContainer.setOnClickListener(v -> showRating());

                TextView textViewRating = (TextView)view.findViewById(R.id.textViewRating);
                // A null rating means none has loaded yet; an unrated player sees "Unrated",
                // anyone else the numeric rating.
                if (JoinPoolMenuFragment.this.userRating == null) {
                    textViewRating.setText("Rating");
                }
                else if (JoinPoolMenuFragment.this.userRating.isUnrated()) {
                    textViewRating.setText("Rating: Unrated");
                }
                else {
                    textViewRating.setText("Rating: " + JoinPoolMenuFragment.this.userRating.getRating());
                }

                layoutRatingContainer.setOnClickListener(v -> showMenuActivity(fragmentFactory.getRatingClass(), null));
            }
            else {
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.game_menu_button_fragment, null);
                }

                final MatchmakingPoolInfo pool = JoinPoolMenuFragment.this.pools.get(position - 1);

                GameMenuButton gameMenuButton = (GameMenuButton)view.findViewById(R.id.gameMenuButton);
                gameMenuButton.setArrow(true);
                // The label is the text form of the game options the delegate builds from the
                // pool's options.
                gameMenuButton.setText(JoinPoolMenuFragment.this.multiplayerDelegate.createGameOptions(pool.getOptions()).toString());
                gameMenuButton.setOnClickListener(v -> selectPool(pool));

                TextView playersTextView = (TextView)view.findViewById(R.id.textViewRightLabel);

                boolean showNumberOfPlayers = JoinPoolMenuFragment.this.appConfig.getBoolean(MultiplayerShowPoolPlayerCountAppConfigKey);
                if (showNumberOfPlayers) {
                    // With 1 player the label reads "1 Total Player"; with 3 it reads "3 Total
                    // Players".
                    playersTextView.setText(String.format("%d Total Player%s", pool.getPlayers(), (pool.getPlayers() != 1) ? "s" : ""));
                }
                else {
                    playersTextView.setText("");
                }
            }

            return view;
        }

        public void ratingUpdated() {
            // Redraws every row, including the rating row, because the adapter keeps no per-row
            // state.
            notifyDataSetChanged();
        }

        public void poolsUpdated() {
            notifyDataSetChanged();
        }
    }
}
