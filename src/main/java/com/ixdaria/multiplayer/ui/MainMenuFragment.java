/*
 * Builds the main multiplayer menu. It shows player totals for casual rooms and rated pools, the
 * token balance with its progress pie and a new-token animation shown once per entry, and a
 * profile header above the friend list. Its buttons open further menus through fragmentFactory.
 * onResume shows the tour the first time, asks for notification permission, and starts token, room
 * and pool refreshes. Their results come back through the notifications subscribed in the
 * constructor, which update labels, tokens, avatar and name. Back and up disconnect multiplayer
 * and reset the new-token flag.
 */
package com.ixdaria.multiplayer.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.TokenService;
import com.ixdaria.accountclient.model.UserTokenData;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.google.FirebaseCloudMessagingUtil;
import com.ixdaria.android.view.GameMenuButtonFragment;
import com.ixdaria.android.view.PieProgressView;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MessageFactory;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.ServerConnection;
import com.ixdaria.multiplayer.state.MatchmakingPoolInfo;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.multiplayer.ui.friend.JoinFriendMenuFragment;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainMenuFragment extends MultiplayerMenuFragment
{
    private NotificationCenter notificationCenter;
    private ServerConnection roomServerConnection;
    private MessageFactory messageFactory;
    private MultiplayerController<?> multiplayerController;
    private AccountService accountService;
    private UserImageService userImageService;
    private TokenService tokenService;
    private FirebaseCloudMessagingUtil firebaseCloudMessagingUtil;

    private String roomsLabel;
    private String poolsLabel;
    private ImageView playerImageView;
    private TextView playerTextView;

    private AppConfig appConfig;
    private AppKeyValueStore keyValueStore;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    /**
     * This is static, so it is shared by every instance and outlives a single fragment. It is
     * reset only in exitMultiplayer.
     */
    private static boolean NewTokenNotificationShown = false;

    /**
     * This is static and is set once registration has run. Nothing in this class clears it, so the
     * permission request runs at most once per process.
     */
    private static boolean hasRegisteredForRemoteNotifications;

    /**
     * Created in a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is created. The callback only unboxes the result and does nothing else with it.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> isGranted.booleanValue());

    private static final String TokenMaxRegenCountAppConfigKey = "TokenMaxRegenCount";

    public MainMenuFragment()
    {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "RoomServerConnection", "roomServerConnection");
        DependencyInjector.requestInjection(this, "MessageFactory", "messageFactory");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "TokenService", "tokenService");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "FirebaseCloudMessagingUtil", "firebaseCloudMessagingUtil");

        notificationCenter.addObserver(this, "foundBrowseGamesInfo", "MultiplayerRoomsUpdatedNotification");
        notificationCenter.addObserver(this, "poolsDidUpdate", "MultiplayerPoolsUpdatedNotification");
        notificationCenter.addObserver(this, "updateTokens", "TokenDataDidUpdateNotification");
        notificationCenter.addObserver(this, "updatePlayerImage", "UserAvatarDidUpdate");
        notificationCenter.addObserver(this, "updatePlayerName", "UserDisplayNameDidUpdate");

        appConfig.registerDefaultValue(TokenMaxRegenCountAppConfigKey, 10);
    }

    public void foundBrowseGamesInfo(Notification notification)
    {
        // Sums player counts over all rooms. Rooms with 2 and 3 players give "5 Players", and an
        // empty list gives "0 Players".
        List<RoomInfo> rooms = (List<RoomInfo>) notification.getUserInfoKey("MultiplayerRoomsUpdatedArrayKey");
        int playerCount = 0;
        for ( RoomInfo info : rooms )
        {
            playerCount += info.getPlayerCount();
        }

        roomsLabel = String.format("%d Player%s", playerCount, (playerCount == 1) ? "" : "s");
        updateItems();
    }

    public void poolsDidUpdate(Notification notification)
    {
        // The same total as for rooms, taken over matchmaking pools through getPlayers.
        List<MatchmakingPoolInfo> pools = (List<MatchmakingPoolInfo>) notification.getUserInfoKey("MultiplayerPoolsUpdatedArrayKey");
        int playerCount = 0;
        for ( MatchmakingPoolInfo info : pools )
        {
            playerCount += info.getPlayers();
        }

        poolsLabel = String.format("%d Player%s", playerCount, (playerCount == 1) ? "" : "s");
        updateItems();
    }

    private void updateItems()
    {
        // Notifications can arrive before the view exists, so the labels are only stored here.
        // onViewCreated calls this again to apply them, and a label that has not arrived yet is
        // passed as null.
        if ( getView() == null )
        {
            return;
        }

        GameMenuButtonFragment findPlayers = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentRooms);
        findPlayers.setRightLabel(roomsLabel);

        GameMenuButtonFragment findPools = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentPools);
        findPools.setRightLabel(poolsLabel);
    }

    public void updateTokens(Notification notification)
    {
        updateTokens();
    }

    protected void updateTokens()
    {
        if ( getView() == null )
        {
            return;
        }

        UserTokenData tokenData = tokenService.getServerTokenData();

        TextView tokenTextView = getView().findViewById(R.id.textViewToken);
        tokenTextView.setText(tokenData.getUserReadableTokenText());

        // INVISIBLE rather than GONE hides the add-tokens button for unlimited accounts while
        // keeping its space in the layout.
        getView().findViewById(R.id.buttonAddTokens).setVisibility( tokenData.isUnlimitedTokens() ? View.INVISIBLE : View.VISIBLE);

        PieProgressView pieProgressView = getView().findViewById(R.id.progressToken);
        pieProgressView.setProgress(tokenData.getNextTokenProgress());

        // The last shown count is kept in the key-value store, so new tokens are measured against
        // what was seen before. For example, a stored 3 and a current 5 give 2. The store is
        // updated even when no message is shown.
        int previousTokenCount = keyValueStore.getInt("MenuAvailableTokens");
        keyValueStore.setInt("MenuAvailableTokens", tokenData.getAvailableTokens());

        int newTokens = tokenData.getAvailableTokens() - previousTokenCount;
        // The message appears only for a gain, never for unlimited tokens, and at most once until
        // exitMultiplayer clears the flag.
        if ( !NewTokenNotificationShown && (newTokens > 0) && !tokenData.isUnlimitedTokens() )
        {
            TextView newTokenNotificationTextView = getView().findViewById(R.id.textViewTokenNotification);

            // One token gets its own wording; 2 gives "You have 2 new tokens!".
            if ( newTokens == 1 )
            {
                newTokenNotificationTextView.setText("You have 1 new token!");
            }
            else
            {
                newTokenNotificationTextView.setText(String.format("You have %s new tokens!", newTokens));
            }

            // Fades in over 0 to 500 ms, then fades out from 2000 to 2500 ms. The set is built
            // with true, so both parts use the shared linear interpolator.
            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(500);

            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setStartOffset(2000);
            fadeOut.setDuration(500);

            AnimationSet fadeInOut = new AnimationSet(true);
            fadeInOut.setInterpolator(new LinearInterpolator());
            fadeInOut.addAnimation(fadeIn);
            fadeInOut.addAnimation(fadeOut);

            newTokenNotificationTextView.setAnimation(fadeInOut);

            // Don't show this more than once.
            NewTokenNotificationShown = true;
        }
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.main_menu_fragment;
    }

    @Override
    public String getTitle()
    {
        return "Multiplayer";
    }

    @Override
    public boolean handleBackPressed()
    {
        // Back and up share this exit path before returning false.
        exitMultiplayer();
        return false;
    }

    @Override
    public boolean handleUpPressed()
    {
        exitMultiplayer();
        return false;
    }

    private void exitMultiplayer()
    {
        multiplayerController.disconnectMultiplayer();
        // Cleared so the new-token message can show again the next time multiplayer is entered.
        NewTokenNotificationShown = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        PieProgressView pieProgressView = view.findViewById(R.id.progressToken);
        pieProgressView.setPieColor(Color.GREEN);

        GameMenuButtonFragment findRooms = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentRooms);
        findRooms.setTitle("Play Casual Game");
        findRooms.setLeftLabel("Join Friends and Others");
        findRooms.setOnClickListener(view1 -> {
            Bundle args = new Bundle();
            // JoinRoomMenuFragment parses this name with Mode.valueOf, so it must match a constant
            // exactly.
            args.putString("mode", JoinRoomMenuFragment.Mode.Browse.name());
            showMenuActivity(fragmentFactory.getJoinRoomClass(), args);
        });

        GameMenuButtonFragment findPools = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentPools);
        findPools.setTitle("Play Rated Game");
        findPools.setLeftLabel("Auto-Matched Games");
        findPools.setOnClickListener(view1 -> {
            Bundle args = new Bundle();
            showMenuActivity(fragmentFactory.getJoinPoolClass(), args);
        });

        GameMenuButtonFragment accountFragment = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentAccount);
        accountFragment.setTitle("Account");
        accountFragment.setOnClickListener(view1 -> {
            showMenuActivity(fragmentFactory.getAccountClass(), null);
        });

        View addTokensButton = view.findViewById(R.id.buttonAddTokens);
        addTokensButton.setOnClickListener(view1 -> {
            showMenuActivity(fragmentFactory.getAddTokensClass(), null);
        });

        // Applies any room or pool labels that arrived before the view was created.
        updateItems();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        JoinFriendMenuFragment joinFriendMenuFragment = (JoinFriendMenuFragment)findChildFragmentById(R.id.fragmentJoinFriend);
        // onStart can run many times, and this check keeps it from adding a second profile header.
        // The player text and image fields are captured only when the header is first added.
        if ( joinFriendMenuFragment.getFriendStatusListView().getHeaderViewsCount() == 0 )
        {
            // Inflating against the list with attachToRoot false gives the header the list's
            // layout parameters without adding it yet; addHeaderView adds it below.
            ViewGroup playerFragment = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.profile_container, joinFriendMenuFragment.getFriendStatusListView(), false);
            playerFragment.findViewById(R.id.layoutProfileContainer).setOnClickListener(view -> showMenuActivity(fragmentFactory.getEditProfileClass(), null));
            playerTextView = playerFragment.findViewById(R.id.textViewPlayer);
            playerImageView = playerFragment.findViewById(R.id.imageViewPlayer);

            joinFriendMenuFragment.getFriendStatusListView().addHeaderView(playerFragment);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The tour shows when the stored flag is below 1 or the debug constant forces it, and the
        // flag is set right after showing. Notification registration waits until the dialog is
        // dismissed.
        if ( (keyValueStore.getInt("MultiplayerTourFinished") < 1) || CardGameDebugConstants.AlwaysShowMultiplayerTour )
        {
            MultiplayerTourDialog tourDialog = new MultiplayerTourDialog(getActivity());
            tourDialog.setOnDismissListener( (d) -> registerForRemoteNotifications());
            tourDialog.show();
            keyValueStore.setInt("MultiplayerTourFinished", 1);
        }
        else
        {
            // Register for remote notifications so that if we need to solicit the user for permissions, they see the popup AFTER
            // seeing the multiplayer tour.
            registerForRemoteNotifications();
        }

        firebaseCloudMessagingUtil.registerForGoogleCloudMessaging();

        // Cached tokens are shown at once when loaded. The server refresh reports back through the
        // token notification, which calls updateTokens again.
        if ( tokenService.isTokensLoaded() )
        {
            updateTokens();
        }

        tokenService.updateTokensFromServer();

        multiplayerController.browseRooms();
        multiplayerController.browsePools();

        // Both handlers ignore their argument, so passing null just forces a refresh of the
        // header.
        updatePlayerImage(null);
        updatePlayerName(null);
    }

    protected void registerForRemoteNotifications()
    {
        if ( !hasRegisteredForRemoteNotifications )
        {
            // The flag is set before any prompt, so a second resume while the prompt is open does
            // not request again.
            hasRegisteredForRemoteNotifications = true;
            boolean granted = true;

            // Below API 33, or without a context, no prompt is made and the event reports granted
            // as true.
            if ((Build.VERSION.SDK_INT >= 33) && (getContext() != null)) {
                // For Android 13 and above, POST_NOTIFICATIONS must be requested.
                if ( ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED )
                {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    granted = false;
                }
            }

            // Record for analytics whether the permission was already granted before any prompt.
            Map<String,Object> analyticsMap = new HashMap<>();
            analyticsMap.put("Granted", granted);
            analytics.trackEvent("PostNotificationsPermission", analyticsMap);
        }
    }

    public void updatePlayerImage(Notification notification)
    {
        // The header views exist only after onStart, and the image is reloaded only while this
        // menu is active.
        if ( (playerImageView != null) && isActiveMenuFragment() )
        {
            userImageService.loadImage(accountService.getCurrentUserId(), false, playerImageView);
        }
    }

    public void updatePlayerName(Notification notification)
    {
        if ( (playerTextView != null) && isActiveMenuFragment() )
        {
            String displayName = accountService.getCurrentUserDisplayName();
            playerTextView.setText(displayName);
        }
    }

    /**
     * Setters whose names match the field names given to requestInjection in the constructor.
     */
    public void setNotificationCenter(NotificationCenter notificationCenter)
    {
        this.notificationCenter = notificationCenter;
    }

    public void setRoomServerConnection(ServerConnection roomServerConnection)
    {
        this.roomServerConnection = roomServerConnection;
    }

    public void setMessageFactory(MessageFactory messageFactory)
    {
        this.messageFactory = messageFactory;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController)
    {
        this.multiplayerController = multiplayerController;
    }

    public void setAccountService(AccountService accountService)
    {
        this.accountService = accountService;
    }

    public void setUserImageService(UserImageService userImageService)
    {
        this.userImageService = userImageService;
    }

    public void setTokenService(TokenService tokenService)
    {
        this.tokenService = tokenService;
    }

    public void setAppConfig(AppConfig appConfig)
    {
        this.appConfig = appConfig;
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore)
    {
        this.keyValueStore = keyValueStore;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> uiDelegate)
    {
        this.multiplayerUIDelegate = uiDelegate;
    }

    public void setFirebaseCloudMessagingUtil(FirebaseCloudMessagingUtil firebaseCloudMessagingUtil)
    {
        this.firebaseCloudMessagingUtil = firebaseCloudMessagingUtil;
    }
}
