package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import com.ixdaria.multiplayer.ui.invite.MultiplayerMessagingService;
import com.ixdaria.multiplayer.ui.invite.NotificationHandlerActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.ixdaria.achievements.ui.AchievementActivity;

import com.ixdaria.accountclient.AccountService;
import com.github.mikephil.charting.charts.LineChart;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.euchre.EuchreAppStartTest;
import com.ixdaria.euchre.cardgame.ui.EuchreMainActivity;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.MultiplayerActivityMonitor;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerJobsTest.OtherPlayer;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.multiplayer.ui.tablelist.TableListPlayerButton;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.ui.login.MultiplayerLoginDialog;

import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.janoside.json.JsonObject;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.models.Transaction;

import standin.AccountApiStandIn;
import standin.ApiSignature;
import standin.ConfigStandIn;
import standin.GameServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Online play through the running app (EuchreApplication + EuchreMainActivity under Robolectric),
 * against the account, support and game server stand-ins, each flow reached the way a user reaches
 * it. The device's locale is in the EEA, so the GDPR consent comes first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.ixdaria.mobilestorm.MobileStormEngineTest.DeviceGLES20.class, qualifiers = "de-rDE-w800dp-h480dp-land")
public class OnlinePlayTest {

    private ConfigStandIn configServer;
    private AccountApiStandIn accounts;
    private GameServerStandIn gameServer;
    private ActivityController<EuchreMainActivity> main;
    private EuchreMainActivity mainActivity;
    /** The screen the user sees: the main activity or the last menu screen. */
    private ActivityController<? extends Activity> foreground;
    private final List<ActivityController<MultiplayerMenuActivity>> menus = new ArrayList<>();
    /** The account stand-in's clock (token regeneration), which a test can move on. */
    private final MovableClock clock = new MovableClock();

    @Rule
    public final TestName testName = new TestName();

    @Before
    public void startServersAndApp() throws Exception {
        // A new process for the ad SDKs' start; the online game to its end has the house ads, which always fill.
        new com.ixdaria.euchre.AppScreensTest().forgetTheAdSdkStart();
        if (testName.getMethodName().startsWith("anOnlineRatedGame")) {
            ((com.ixdaria.android.AppKeyValueStore) DependencyInjector.getObjectWithGlobalId("KeyValueStore"))
                    .setString(com.ixdaria.android.ads.AdDebugConstants.DebugAdProviderKey, com.ixdaria.android.ads.AdManagementUtil.MediationProviderHouse);
        }
        configServer = new ConfigStandIn(443, Path.of("stubs/server/config").toAbsolutePath(), "target/standin/standin.p12", "standin");
        configServer.start();
        accounts = new AccountApiStandIn(8443, "target/standin/standin.p12", "standin", ApiSignature.fromAppResources(), clock);
        accounts.start();
        gameServer = new GameServerStandIn(7443, accounts);
        gameServer.start();

        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        List<Boolean> refreshed = new ArrayList<>();
        appConfig.refresh(refreshed::add);
        idleUntil(() -> refreshed.size() == 1);
        main = EuchreAppStartTest.startApp();
        mainActivity = main.get();
        foreground = main;
    }

    @After
    public void stopServers() {
        MultiplayerController<?> controller = DependencyInjector.getObjectWithGlobalId("MultiplayerController");
        if (controller != null) {
            controller.disconnectMultiplayer();
        }
        System.clearProperty("googleSignIn.idToken");
        System.clearProperty("facebookLogin.accessToken");
        for (Runnable stop : new Runnable[] { gameServer == null ? null : gameServer::stop, accounts == null ? null : accounts::stop,
                configServer == null ? null : configServer::stop }) {
            if (stop != null) {
                stop.run();
            }
        }
        DependencyInjector.reset();
    }

    @Test
    public void multiplayerButtonConsentLoginNewAccountAndTheMenu() throws Exception {
        OtherPlayer ann = new OtherPlayer("ann-id-token", "Ann");
        ann.send(GameMessage.create(GameMessage.Type.JoinRoom, "roomUniqueId", "casual"));
        ann.await(GameMessage.Type.RoomJoined);

        MultiplayerMenuActivity menu = enterMultiplayer("google", "pat-id-token", "Pat");

        View view = menu.getFragment().getView();
        assertEquals("Pat", text(view, R.id.textViewPlayer));
        assertEquals(AccountApiStandIn.StartingTokens + " Tokens", text(view, R.id.textViewToken));
        idleUntil(() -> "1 Player".equals(rightLabel(menu, R.id.fragmentRooms)));
        assertEquals("0 Players", rightLabel(menu, R.id.fragmentPools));
        // The login's device-app property, sent with the device's id: the account API holds it, and no error is logged.
        idleUntil(() -> "0".equals(accounts.getDeviceAppProperties(accountService().getCurrentUserId())
                .getOrDefault(AndroidUtils.getDeviceUuid() + " " + AndroidUtils.getAppUniqueId(), Map.of()).get("friendNotificationsShown")));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> String.valueOf(log.msg).contains("Missing parameter deviceUniqueId")));
    }

    @Test
    public void editProfileNameLinkTheOtherServiceAvatarLogOutAndDeleteTheAccount() throws Exception {
        MultiplayerMenuActivity menu = enterMultiplayer("google", "pat-id-token", "Pat");
        long userId = accountService().getCurrentUserId();

        // The name: saved when the user goes back, and a name the server turns down is reported.
        menu.findViewById(R.id.layoutProfileContainer).performClick();
        MultiplayerMenuActivity profile = nextMenu(EditProfileMenuFragment.class);
        ((EditText) profile.findViewById(R.id.editTextDisplayName)).setText("Patricia");
        menu = back(profile, MainMenuFragment.class);
        idleUntil(() -> "Patricia".equals(accounts.getUser(userId).get("displayName")));
        menu.findViewById(R.id.layoutProfileContainer).performClick();
        profile = nextMenu(EditProfileMenuFragment.class);
        ((EditText) profile.findViewById(R.id.editTextDisplayName)).setText("Pat\u0007Rick");
        menu = back(profile, MainMenuFragment.class);
        AlertDialog alert = awaitDialog(AlertDialog.class);
        assertEquals("Your player name was not changed:\n\nYour display name contains characters that aren't allowed.",
                shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Patricia", accounts.getUser(userId).get("displayName"));

        // Linking Facebook to the Google account: its row then shows the Facebook name.
        menu.findViewById(R.id.layoutProfileContainer).performClick();
        MultiplayerMenuActivity linking = nextMenu(EditProfileMenuFragment.class);
        System.setProperty("facebookLogin.accessToken", "pat-fb-token");
        linking.findViewById(R.id.buttonFacebook).performClick();
        idleUntil(() -> linking.findViewById(R.id.textViewLabelFacebookServiceUserName).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, linking.findViewById(R.id.buttonFacebook).getVisibility());
        assertEquals(2, ((List<?>) accounts.getUser(userId).get("serviceAccounts")).size());

        // The avatar: chosen on the selection screen, stored with the account when the user goes back.
        linking.findViewById(R.id.imageViewPlayer).performClick();
        MultiplayerMenuActivity avatars = nextMenu(com.ixdaria.cardgame.ui.options.AvatarSelectionFragment.class);
        List<View> shown = new ArrayList<>();
        tagged((ViewGroup) avatars.findViewById(com.ixdaria.cardgame.ui.R.id.avatarSelectionGridListView), shown);
        View avatar = shown.get(shown.size() - 1);
        avatar.performClick();
        profile = back(avatars, EditProfileMenuFragment.class);
        idleUntil(() -> avatar.getTag().equals(((Map<?, ?>) accounts.getUser(userId).get("properties")).get("avatar")));
        menu = back(profile, MainMenuFragment.class);

        // Log out from the account screen: out of multiplayer, back at the main screen's menu.
        MultiplayerMenuActivity account = openFromMainMenu(menu, R.id.fragmentAccount, AccountMenuFragment.class);
        press(account, R.id.fragmentLogout);
        awaitMainScreen();
        idleUntil(() -> !multiplayerController().isMultiplayerActive());
        assertFalse(loginController().isLoggedIn());

        // Back in with Google (no setup for the existing account), then delete the account.
        menu = enterMultiplayer("google", "pat-id-token", null);
        assertEquals(userId, accountService().getCurrentUserId());
        account = openFromMainMenu(menu, R.id.fragmentAccount, AccountMenuFragment.class);
        press(account, R.id.fragmentDeleteAccount);
        awaitDialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> accounts.getUser(userId) == null && !multiplayerController().isMultiplayerActive());
        assertFalse(loginController().isLoggedIn());
    }

    @Test
    public void casualPlayBrowseRoomsJoinTheTableListCreateSitReadyMakePublicAndLeave() throws Exception {
        MultiplayerMenuActivity menu = enterMultiplayer("google", "pat-id-token", "Pat");

        // The rooms, by skill level; Social's tables, each seat a button.
        MultiplayerMenuActivity roomsScreen = openFromMainMenu(menu, R.id.fragmentRooms, JoinRoomMenuFragment.class);
        ListView rooms = roomsScreen.findViewById(R.id.listViewRooms);
        idleUntil(() -> rooms.getAdapter().getCount() == 3);
        View social = rooms.getAdapter().getView(1, null, rooms);
        assertEquals("0 Players", text(social, R.id.textViewRightLabel));
        social.findViewById(R.id.gameMenuButton).performClick();
        MultiplayerMenuActivity tables = nextMenu(TableListMenuFragment.class);
        idleUntil(() -> views(tables.findViewById(R.id.tableListView), TableListPlayerButton.class).size() == 16);
        assertEquals("Social", state().getCurrentRoom().getName());

        // A new table from the table list's Create Game: the user is seated and the table's options show on the game screen.
        tables.findViewById(R.id.buttonCreateGame).performClick();
        MultiplayerMenuActivity create = nextMenu(CreateTableMenuFragment.class);
        create.findViewById(R.id.buttonCreateGame).performClick();
        awaitMainScreen();
        idleUntil(() -> state().getCurrentTable() != null && mainActivity.findViewById(R.id.buttonPublicGame) != null
                && mainActivity.findViewById(R.id.buttonPublicGame).isShown());
        TableInfo table = state().getCurrentTable();
        PlayerPosition seat = state().getSelfPlayerPosition();

        // Sit: another seat, from its seat menu.
        mainActivity.findViewById(R.id.leftPlayerView).findViewById(R.id.menuButton).performClick();
        clickPopupItem("Sit Here");
        idleUntil(() -> state().getSelfPlayerPosition() != seat);
        assertEquals(table.getUuid(), state().getCurrentTable().getUuid());

        // Make public, after the confirmation.
        mainActivity.findViewById(R.id.buttonPublicGame).performClick();
        awaitDialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> state().getCurrentTable().isPublicGame());

        // Another player sits down; then Ready, which the server records and the button turns to Wait.
        OtherPlayer ann = new OtherPlayer("ann-id-token", "Ann");
        PlayerPosition free = Arrays.stream(PlayerPosition.values()).filter(p -> p != state().getSelfPlayerPosition()).findFirst().get();
        ann.send(GameMessage.create(GameMessage.Type.JoinTable, "tableUuid", table.getUuid(), "position", free));
        idleUntil(() -> mainActivity.findViewById(R.id.buttonStartGame).isShown());
        mainActivity.findViewById(R.id.buttonStartGame).performClick();
        idleUntil(() -> state().getCurrentTable().getSelfPlayer().isReadyToPlay()
                && "Wait for Players".equals(text(mainActivity.findViewById(android.R.id.content), R.id.buttonStartGame)));

        // Leave: back to the screen before the table, Create Game.
        leaveTableFromGameScreen();
        nextMenu(CreateTableMenuFragment.class);
        assertNull(state().getCurrentTable());
    }

    @Test
    public void ratedPlayThePoolScreenWithTheRatingJoinAPoolWaitAndGetMatchedIntoAGame() throws Exception {
        MultiplayerMenuActivity menu = enterMultiplayer("facebook", "pat-fb-token", "Pat");
        accounts.recordRating(accountService().getCurrentUserId(), AndroidUtils.getAppGroupName(), 1612);

        MultiplayerMenuActivity poolsScreen = openFromMainMenu(menu, R.id.fragmentPools, JoinPoolMenuFragment.class);
        ListView pools = poolsScreen.findViewById(R.id.listViewPools);
        idleUntil(() -> pools.getAdapter().getCount() == 3
                && "Rating: 1612".equals(text(pools.getAdapter().getView(0, null, pools), R.id.textViewRating)));
        View ratedPool = pools.getAdapter().getView(1, null, pools);
        assertEquals("Standard rules", text(ratedPool, R.id.gameMenuButton));
        ratedPool.findViewById(R.id.gameMenuButton).performClick();

        // Three more players on other devices, connected at once, join the pool too.
        List<OtherPlayer> others = new ArrayList<>();
        for (String name : new String[] { "Ann", "Bob", "Cy" }) {
            others.add(new OtherPlayer(name.toLowerCase() + "-id-token", name));
        }
        for (OtherPlayer other : others) {
            other.send(GameMessage.create(GameMessage.Type.JoinPool, "options", state().getAwaitingJoinPoolOptions()));
        }

        // Waiting, then matched: the four of them at one table, and the game starts on the game screen.
        MultiplayerMenuActivity waiting = nextMenu(PoolWaitingMenuFragment.class);
        assertEquals("Finding Game…", text(waiting.findViewById(android.R.id.content), R.id.textViewFindingGame));
        awaitMainScreen();
        idleUntil(() -> state().getGame() != null && state().getGame().getCurrentHand() != null);
        assertTrue(state().getCurrentTable().isMatchmaking());
        for (OtherPlayer other : others) {
            assertNotNull(other.await(GameMessage.Type.GameState));
        }
        assertEquals(Set.of("Pat", "Ann", "Bob", "Cy"), state().getCurrentTable().getPlayers().stream().map(PlayerInfo::getName).collect(Collectors.toSet()));
        assertEquals("1", String.valueOf(state().getCurrentTable().getOptions().get("rated")));

        // The game's options panel, opened and closed: once closed, nothing keeps it.
        mainActivity.findViewById(R.id.buttonMultiplayerGameOptions).performClick();
        idleUntil(() -> mainActivity.findViewById(R.id.buttonClose) != null && mainActivity.findViewById(R.id.buttonClose).isShown());
        WeakReference<Fragment> panel = new WeakReference<>(mainActivity.getSupportFragmentManager().findFragmentByTag("MultiplayerGameOptionsFragment"));
        mainActivity.findViewById(R.id.buttonClose).performClick();
        idleUntil(() -> {
            System.gc();
            return panel.get() == null;
        });
    }

    @Test
    public void anOnlineRatedGamePlayedToItsEndWithTheStandInsAIPlayersItsResultsAndPlayAgain() throws Exception {
        MultiplayerMenuActivity menu = enterMultiplayer("google", "pat-id-token", "Pat");
        joinTheRatedPoolAndStartAGame(menu);
        String tableUuid = state().getCurrentTable().getUuid();
        com.ixdaria.cardgame.euchre.EuchreGame served = gameServer.getGame(tableUuid);

        // The user's turns on the game screen (bidding dialogs, touches on the cards), the AI seats' from the stand-in, to the end.
        com.ixdaria.euchre.SinglePlayerGameTest user = new com.ixdaria.euchre.SinglePlayerGameTest();
        user.activity = mainActivity;
        for (int turns = 0; !user.shown(R.id.buttonPlayAgain); turns++) {
            assertTrue("the game ended within 200 turns of the user's", turns < 200);
            user.untilMyTurn();
            if (!user.shown(R.id.buttonPlayAgain)) {
                user.answerByDefault();
            }
        }
        com.ixdaria.cardgame.euchre.EuchreGame ended = user.game();
        int mine = ended.scoreForPlayer(user.me()), theirs = ended.scoreForOpponentsOfPlayer(user.me());
        assertTrue(ended.isGameOver() && served.isGameOver());
        assertTrue(Math.max(mine, theirs) >= 10);
        assertEquals(served.scoreForPlayer(served.playerWithPosition(user.me().getPosition())), mine);
        assertEquals(served.scoreForOpponentsOfPlayer(served.playerWithPosition(user.me().getPosition())), theirs);

        // The results: the final score, won or lost, with Leave Game and Play Again.
        View screen = mainActivity.getWindow().getDecorView();
        assertEquals(Set.of(String.valueOf(mine), String.valueOf(theirs)), Set.of(((TextView) user.find(screen, R.id.red_score_text_view)).getText().toString(),
                ((TextView) user.find(screen, R.id.blue_score_text_view)).getText().toString()));
        assertEquals(mine > theirs ? "Congratulations!" : "Try Again", ((TextView) user.find(screen, R.id.textViewTitle)).getText().toString());
        assertEquals("Leave Game", ((TextView) user.find(screen, R.id.buttonStopPlaying)).getText().toString());
        // The rated game's result: the user's first rating, as the account API has recorded it, and its change from the base rating.
        int rating = accounts.getRating(accountService().getCurrentUserId(), AndroidUtils.getAppGroupName()), change = rating - AccountApiStandIn.BaseRating;
        assertTrue(mine > theirs ? change > 0 : change < 0);
        idleUntil(() -> user.find(screen, R.id.textViewSelfRating) != null);
        assertEquals("Pat", ((TextView) user.find(screen, R.id.textViewSelfName)).getText().toString());
        assertEquals(String.format(": %d (%s%d)", rating, change > 0 ? "+" : "", change), ((TextView) user.find(screen, R.id.textViewSelfRating)).getText().toString());

        // Play again: after the interstitial between the games, a new game at the same table, at 0-0, where the user is asked again.
        user.find(screen, R.id.buttonPlayAgain).performClick();
        // Between the games, the interstitial, closed back to the table.
        idleUntil(() -> {
            user.closeShownAd();
            return user.adsShown == 1;
        });
        idleUntil(() -> state().getGame() != null && state().getGame() != ended && state().getGame().getCurrentHand() != null);
        com.ixdaria.cardgame.euchre.EuchreGame next = (com.ixdaria.cardgame.euchre.EuchreGame) state().getGame();
        assertEquals(tableUuid, state().getCurrentTable().getUuid());
        assertTrue(gameServer.getGame(tableUuid) != null && gameServer.getGame(tableUuid) != served);
        assertEquals(0, next.scoreForPlayer(next.playerWithPosition(state().getSelfPlayerPosition())));
        assertEquals(0, next.scoreForOpponentsOfPlayer(next.playerWithPosition(state().getSelfPlayerPosition())));
        user.untilMyTurn();
        assertFalse(user.shown(R.id.buttonPlayAgain));
        assertTrue(user.game() == next && !next.isGameOver());

        // Left (the waiting screen, with no pool to wait for, goes on), the pool screen and the rating screen show that rating.
        leaveTableFromGameScreen();
        nextMenu(PoolWaitingMenuFragment.class);
        MultiplayerMenuActivity poolsScreen = nextMenu(JoinPoolMenuFragment.class);
        ListView pools = poolsScreen.findViewById(R.id.listViewPools);
        idleUntil(() -> pools.getAdapter().getCount() == 3
                && ("Rating: " + rating).equals(text(pools.getAdapter().getView(0, null, pools), R.id.textViewRating)));
        pools.getAdapter().getView(0, null, pools).findViewById(R.id.layoutRatingContainer).performClick();
        MultiplayerMenuActivity ratingScreen = nextMenu(RatingMenuFragment.class);
        idleUntil(() -> ("Rating: " + rating).equals(text(ratingScreen.findViewById(android.R.id.content), R.id.textViewRating)));
    }

    @Test
    public void ratingScreenWithItsChart() throws Exception {
        MultiplayerMenuActivity menu = enterMultiplayer("google", "pat-id-token", "Pat");
        long userId = accountService().getCurrentUserId();
        accounts.recordRating(userId, AndroidUtils.getAppGroupName(), 1500);
        accounts.recordRating(userId, AndroidUtils.getAppGroupName(), 1612);

        // From the pool screen's rating row.
        MultiplayerMenuActivity poolsScreen = openFromMainMenu(menu, R.id.fragmentPools, JoinPoolMenuFragment.class);
        ListView pools = poolsScreen.findViewById(R.id.listViewPools);
        idleUntil(() -> pools.getAdapter().getCount() == 3
                && "Rating: 1612".equals(text(pools.getAdapter().getView(0, null, pools), R.id.textViewRating)));
        pools.getAdapter().getView(0, null, pools).findViewById(R.id.layoutRatingContainer).performClick();
        MultiplayerMenuActivity rating = nextMenu(RatingMenuFragment.class);

        LineChart chart = rating.findViewById(R.id.ratingChart);
        idleUntil(() -> chart.getData() != null);
        assertEquals(2, chart.getData().getEntryCount());
        // The latest game's point, highlighted.
        assertEquals(1612f, chart.getData().getDataSetByIndex(0).getEntryForIndex(1).getY(), 0f);
        assertEquals(chart.getData().getDataSetByIndex(0).getEntryForIndex(1).getX(), chart.getHighlight().getX(), 0f);
        assertEquals("Rating: 1612", text(rating.findViewById(android.R.id.content), R.id.textViewRating));
        assertTrue(text(rating.findViewById(android.R.id.content), R.id.textViewRatingInfo).startsWith("2 rated games since "));
    }

    @Test
    public void tokensBalanceAndTheNextTokenThenOutOfTokensAtATable() throws Exception {
        MultiplayerMenuActivity menu = enterMultiplayer("google", "pat-id-token", "Pat");
        long userId = accountService().getCurrentUserId();

        // A game's token spent: the balance falls and the next token is on its way.
        accounts.chargeGameToken(userId, AndroidUtils.getAppGroupName());
        MultiplayerMenuActivity account = openFromMainMenu(menu, R.id.fragmentAccount, AccountMenuFragment.class);
        menu = back(account, MainMenuFragment.class);
        View view = menu.getFragment().getView();
        idleUntil(() -> (AccountApiStandIn.StartingTokens - 1 + " Tokens").equals(text(view, R.id.textViewToken)));
        assertEquals(View.VISIBLE, view.findViewById(R.id.buttonAddTokens).getVisibility());

        // Out of multiplayer, and back in an hour later: the token has come back, and the user is told so.
        menu.getOnBackPressedDispatcher().onBackPressed();
        awaitMainScreen();
        // The menu screens before the last, which CLEAR_TOP has already closed on a device.
        menus.stream().filter(screen -> !screen.get().isDestroyed()).forEach(ActivityController::destroy);
        clock.advance(AccountApiStandIn.TokenRegenerationMillis);
        mainActivity.findViewById(com.ixdaria.cardgame.ui.R.id.buttonMultiplayer).performClick();
        menu = nextMenu(MainMenuFragment.class);
        View later = menu.getFragment().getView();
        idleUntil(() -> (AccountApiStandIn.StartingTokens + " Tokens").equals(text(later, R.id.textViewToken)));
        assertEquals("You have 1 new token!", text(later, R.id.textViewTokenNotification));

        // With no tokens left, sitting at a table: the user is taken from it and told.
        while (accounts.chargeGameToken(userId, AndroidUtils.getAppGroupName())) {
        }
        MultiplayerMenuActivity rooms = openFromMainMenu(menu, R.id.fragmentRooms, JoinRoomMenuFragment.class);
        ListView roomList = rooms.findViewById(R.id.listViewRooms);
        idleUntil(() -> roomList.getAdapter().getCount() == 3);
        roomList.getAdapter().getView(0, null, roomList).findViewById(R.id.gameMenuButton).performClick();
        MultiplayerMenuActivity tables = nextMenu(TableListMenuFragment.class);
        idleUntil(() -> views(tables.findViewById(R.id.tableListView), TableListPlayerButton.class).size() == 16);
        views(tables.findViewById(R.id.tableListView), TableListPlayerButton.class).get(0).performClick();
        awaitMainScreen();
        MultiplayerOutOfTokensDialog outOfTokens = awaitDialog(MultiplayerOutOfTokensDialog.class);
        idleUntil(() -> state().getCurrentTable() == null);
        assertEquals(0, accounts.getAvailableTokens(userId, AndroidUtils.getAppGroupName()));

        // Its Get Tokens: the token store.
        outOfTokens.findViewById(R.id.buttonGetTokens).performClick();
        nextMenu(AddTokensMenuFragment.class);
    }

    @Test
    public void tokenStoreListsTheProductsAndCreditsAPaidPurchaseOnce() throws Exception {
        // The served config names the token products.
        String five = "com.astarsoftware.euchre.5tokens";
        MultiplayerMenuActivity menu = enterMultiplayer("google", "pat-id-token", "Pat");
        long userId = accountService().getCurrentUserId();

        // The menu's Add Tokens: the balance above the products.
        menu.findViewById(R.id.buttonAddTokens).performClick();
        MultiplayerMenuActivity store = nextMenu(AddTokensMenuFragment.class);
        View content = store.findViewById(android.R.id.content);
        idleUntil(() -> "You have 10 tokens.".equals(text(content, R.id.playerTokensLabel))
                && withId(content, com.ixdaria.android.R.id.titleLabel).size() == 2);
        // Each with its price from the store's catalogue, in the device's (German) format, and the larger one's saving.
        assertEquals(List.of("5 Tokens", "20 Tokens"), withId(content, com.ixdaria.android.R.id.titleLabel).stream().map(v -> v.getText().toString()).toList());
        assertEquals(List.of("0,99\u00a0$", "2,99\u00a0$"), withId(content, com.ixdaria.android.R.id.purchaseButton).stream().map(v -> v.getText().toString()).toList());
        assertEquals("Save 25%!", withId(content, com.ixdaria.android.R.id.discountLabel).get(1).getText().toString());

        // Buying five: the store takes no payment, the user is told, and the balance stays.
        withId(content, com.ixdaria.android.R.id.purchaseButton).get(0).performClick();
        AlertDialog failed = awaitDialog(AlertDialog.class);
        assertEquals("Purchase Error", shadowOf(failed).getTitle().toString());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(10, accounts.getAvailableTokens(userId, AndroidUtils.getAppGroupName()));

        // Paid (only this test's call makes it so) and valid at the store: the five tokens are credited and shown.
        accounts.addVerifiablePurchase("GPA.0001", five);
        CustomerInfo paid = new CustomerInfo(List.of(new Transaction(five, "GPA.0001", new Date())));
        Purchases.getSharedInstance().getUpdatedCustomerInfoListener().onReceived(paid);
        idleUntil(() -> "You have 15 tokens.".equals(text(content, R.id.playerTokensLabel)));

        // The store reporting the purchase again credits nothing more.
        Purchases.getSharedInstance().getUpdatedCustomerInfoListener().onReceived(paid);
        menu = back(store, MainMenuFragment.class);
        View view = menu.getFragment().getView();
        idleUntil(() -> "15 Tokens".equals(text(view, R.id.textViewToken)));
        assertEquals(15, accounts.getAvailableTokens(userId, AndroidUtils.getAppGroupName()));
    }

    @Test
    public void bootAnotherPlayerFromTheTable() throws Exception {
        MultiplayerMenuActivity menu = enterMultiplayer("google", "pat-id-token", "Pat");
        createATableInSocial(menu);
        idleUntil(() -> state().getCurrentTable() != null && state().getSelfPlayerPosition() != null);

        // Ann sits across; both are ready, and the game starts.
        OtherPlayer ann = new OtherPlayer("ann-id-token", "Ann");
        PlayerPosition across = PlayerPosition.values()[(state().getSelfPlayerPosition().ordinal() + 2) % 4];
        ann.send(GameMessage.create(GameMessage.Type.JoinTable, "tableUuid", state().getCurrentTable().getUuid(), "position", across));
        idleUntil(() -> mainActivity.findViewById(R.id.buttonStartGame).isShown());
        mainActivity.findViewById(R.id.buttonStartGame).performClick();
        ann.send(GameMessage.create(GameMessage.Type.ReadyToStart));
        com.ixdaria.euchre.SinglePlayerGameTest user = new com.ixdaria.euchre.SinglePlayerGameTest();
        user.activity = mainActivity;
        idleUntil(() -> state().getGame() != null);
        CardGameAsynchronousAIPlayer annHere = (CardGameAsynchronousAIPlayer) state().getGame().playerWithPosition(across);

        // Asked, Ann plays halfway through the wait: no Boot button before or after she plays.
        playUntil(user, annHere::isAwaitingPlay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MultiplayerActivityMonitor.BootWaitMillis / 2));
        assertTrue(bootButtons().isEmpty());
        ann.send(GameMessage.create(GameMessage.Type.PlayerAction, "position", across, "action",
                com.ixdaria.multiplayer.handler.MessageUtils.actionString(annHere.getAvailableActions().get(0))));
        playUntil(user, () -> !annHere.isAwaitingPlay());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MultiplayerActivityMonitor.BootWaitMillis / 2));
        assertTrue(bootButtons().isEmpty());

        // Asked again, she does not play: after the wait, a Boot button over her seat, at the top.
        playUntil(user, annHere::isAwaitingPlay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MultiplayerActivityMonitor.BootWaitMillis));
        assertEquals(1, bootButtons().size());
        BootButtonPositioner positioner = DependencyInjector.getObjectWithGlobalId("ObjectSpaceHelper");
        assertEquals((int) positioner.getBootButtonTopCenterPx(com.ixdaria.cardgame.RelativePlayerPosition.Top).getY(),
                ((ViewGroup.MarginLayoutParams) bootButtons().get(0).getLayoutParams()).topMargin);
        // Pressed: she is off the table, and her seat is empty.
        bootButtons().get(0).performClick();
        assertNotNull(ann.await(GameMessage.Type.TableLeft));
        idleUntil(() -> state().getCurrentTable().getPlayerForPosition(across) == null);
    }

    /** The game screen's frames drawn, and the user's turns answered, until the condition holds. */
    private static void playUntil(com.ixdaria.euchre.SinglePlayerGameTest user, BooleanSupplier condition) throws InterruptedException {
        com.ixdaria.mobilestorm.rendering.ViewportRenderer renderer = DependencyInjector.getObjectWithGlobalId("MainViewportRenderer");
        idleUntil(() -> {
            renderer.onDrawFrame(null);
            if (state().getGame().getCurrentHand() != null && state().getGame().getCurrentHand().getCurrentPlayer() == user.me()) {
                user.untilMyTurn();
                user.answerByDefault();
            }
            return condition.getAsBoolean();
        });
    }

    /** The account stand-in's clock: the system's, moved on by the test. */
    private static final class MovableClock extends Clock {
        private volatile long aheadMillis;

        void advance(long millis) {
            aheadMillis += millis;
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }

        @Override
        public Instant instant() {
            return Instant.ofEpochMilli(System.currentTimeMillis() + aheadMillis);
        }
    }

    private static List<TextView> withId(View root, int id) {
        return views(root, TextView.class).stream().filter(v -> v.getId() == id).toList();
    }

    private List<GameButton> bootButtons() {
        return views(mainActivity.getWindow().getDecorView(), GameButton.class).stream().filter(b -> "Boot".contentEquals(b.getText())).toList();
    }

    @Test
    public void chatAtATableCannedPhrasesAndAnAbuseReport() throws Exception {
        MultiplayerMenuActivity menu = enterMultiplayer("google", "pat-id-token", "Pat");
        MultiplayerMenuActivity rooms = openFromMainMenu(menu, R.id.fragmentRooms, JoinRoomMenuFragment.class);
        ListView roomList = rooms.findViewById(R.id.listViewRooms);
        idleUntil(() -> roomList.getAdapter().getCount() == 3);
        roomList.getAdapter().getView(0, null, roomList).findViewById(R.id.gameMenuButton).performClick();
        MultiplayerMenuActivity tables = nextMenu(TableListMenuFragment.class);
        idleUntil(() -> views(tables.findViewById(R.id.tableListView), TableListPlayerButton.class).size() == 16);
        views(tables.findViewById(R.id.tableListView), TableListPlayerButton.class).get(0).performClick();
        awaitMainScreen();
        idleUntil(() -> state().getCurrentTable() != null && state().getSelfPlayerPosition() != null);

        // The partner's seat: Ann, at another device.
        OtherPlayer ann = new OtherPlayer("ann-id-token", "Ann");
        PlayerPosition across = PlayerPosition.values()[(state().getSelfPlayerPosition().ordinal() + 2) % 4];
        ann.send(GameMessage.create(GameMessage.Type.JoinTable, "tableUuid", state().getCurrentTable().getUuid(), "position", across));
        idleUntil(() -> state().getCurrentTable().getPlayerForPosition(across) != null);

        // A typed line, sent with the keyboard's Send, reaches Ann; hers shows in the chat.
        mainActivity.findViewById(R.id.buttonChat).performClick();
        idleUntil(() -> mainActivity.findViewById(R.id.editTextMessage) != null && mainActivity.findViewById(R.id.editTextMessage).isShown());
        EditText line = mainActivity.findViewById(R.id.editTextMessage);
        line.setText("Good luck!");
        line.onEditorAction(EditorInfo.IME_ACTION_SEND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Good luck!", ann.await(GameMessage.Type.Chat).getParameterJson().getString("message"));
        ann.send(GameMessage.create(GameMessage.Type.Chat, "message", "Thanks, you too"));
        ListView messages = mainActivity.findViewById(R.id.listViewMessages);
        idleUntil(() -> messages.getAdapter().getCount() == 2);

        // A canned phrase, from its button.
        GameButton phrase = (GameButton) ((ViewGroup) mainActivity.findViewById(R.id.layoutCannedButtons)).getChildAt(0);
        String phraseText = phrase.getText().toString();
        phrase.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(phraseText, ann.await(GameMessage.Type.Chat).getParameterJson().getString("message"));

        // Ann's seat menu: Report Abuse, sent.
        mainActivity.findViewById(R.id.buttonChat).performClick();
        mainActivity.findViewById(R.id.topPlayerView).findViewById(R.id.menuButton).performClick();
        clickPopupItem("Report Abuse (Ann)");
        MultiplayerAbuseReportDialog report = awaitDialog(MultiplayerAbuseReportDialog.class);
        report.findViewById(R.id.buttonSendReport).performClick();
        idleUntil(() -> accounts.getAbuseReports().size() == 1);
        assertEquals(Long.toString(ann.userId), accounts.getAbuseReports().get(0).get("reportedUserId"));
    }

    @Test
    public void friendsAddedByLinkAcceptedListedOnlineAndUnfriended() throws Exception {
        // Ann's friend link, opened on this device before it has an account: sign-in and setup, then accepted.
        OtherPlayer ann = new OtherPlayer("ann-id-token", "Ann");
        URL generate = new URL("https://account-api.example:8443/api/generateFriendRequest?userId=" + ann.userId + "&userAuthenticationToken="
                + ann.authenticationToken + "&appGroupName=" + AndroidUtils.getAppGroupName());
        String link = new JsonObject(new String(generate.openStream().readAllBytes(), StandardCharsets.UTF_8)).getString("friendRequestURL");
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        signIn("google", "pat-id-token", "Pat", false);
        awaitMainScreen();
        AlertDialog added = awaitDialog(AlertDialog.class);
        assertEquals("Friend Added", shadowOf(added).getTitle().toString());
        added.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        long userId = accountService().getCurrentUserId();
        assertEquals(Set.of(ann.userId), accounts.getFriendIds(userId));

        // In multiplayer (already logged in): Ann in the friends list, online.
        mainActivity.findViewById(com.ixdaria.cardgame.ui.R.id.buttonMultiplayer).performClick();
        MultiplayerMenuActivity menu = nextMenu(MainMenuFragment.class);
        ListView friends = menu.findViewById(R.id.listViewFriendStatus);
        idleUntil(() -> friendRow(friends, "Ann") != null && friendRow(friends, "Ann").findViewById(R.id.textViewOffline).getVisibility() != View.VISIBLE);

        // Unfriend, from the row's menu, after the confirmation.
        friendRow(friends, "Ann").findViewById(R.id.buttonPlayerPopupMenu).performClick();
        clickPopupItem("Unfriend");
        awaitDialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> accounts.getFriendIds(userId).isEmpty() && friendRow(friends, "Ann") == null);
    }

    @Test
    public void twoFriendLinksOpenedBeforeSignInAreAcceptedOneAfterTheOther() throws Exception {
        Set<Long> linkOwners = new java.util.HashSet<>();
        for (String name : new String[] { "Ann", "Bob" }) {
            OtherPlayer other = new OtherPlayer(name.toLowerCase() + "-id-token", name);
            String link = new JsonObject(get("generateFriendRequest", other.userId, other.authenticationToken, "")).getString("friendRequestURL");
            main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            linkOwners.add(other.userId);
        }
        signIn("google", "pat-id-token", "Pat", false);
        awaitMainScreen();
        for (int i = 0; i < 2; i++) {
            AlertDialog added = awaitDialog(AlertDialog.class);
            assertEquals("Friend Added", shadowOf(added).getTitle().toString());
            added.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(linkOwners, accounts.getFriendIds(accountService().getCurrentUserId()));
    }

    @Test
    public void inviteAFriendToTheTableAndAFriendsInviteFromAPushEndsAtHerTable() throws Exception {
        OtherPlayer ann = new OtherPlayer("ann-id-token", "Ann");
        MultiplayerMenuActivity menu = enterMultiplayer("google", "pat-id-token", "Pat");
        // Ann's friend request, accepted at the account API.
        String code = new JsonObject(get("generateFriendRequest", ann.userId, ann.authenticationToken, "")).getString("friendRequestUniqueId");
        get("acceptFriendRequest", accountService().getCurrentUserId(), accountService().getCurrentUserAuthenticationToken(), "&friendRequestUniqueId=" + code);

        // At the user's new table, alone: Invite Friends, Ann ticked, Send. Ann has the invitation to it.
        createATableInSocial(menu);
        idleUntil(() -> state().getCurrentTable() != null && mainActivity.findViewById(R.id.buttonInviteFriends).isShown());
        String myTable = state().getCurrentTable().getUuid();
        mainActivity.findViewById(R.id.buttonInviteFriends).performClick();
        MultiplayerMenuActivity invite = nextMenu(com.ixdaria.multiplayer.ui.friend.InviteFriendsToGameMenuFragment.class);
        ListView friends = invite.findViewById(R.id.listViewFriendStatus);
        idleUntil(() -> friendRow(friends, "Ann") != null);
        friendRow(friends, "Ann").performClick();
        shadowOf(invite).clickMenuItem(R.id.actionSendInvitations);
        Map<String, Object> invitation = ann.await(GameMessage.Type.Invite).getParameterJson().toMap();
        assertEquals(myTable, ((Map<?, ?>) invitation.get("invite")).get("tid"));
        assertEquals("Pat invited you to a game of Euchre.", ((Map<?, ?>) invitation.get("aps")).get("alert"));

        // Back from the table, the app goes to the background; Ann sits at a table of her own and invites the user.
        awaitMainScreen();
        leaveTableFromGameScreen();
        nextMenu(CreateTableMenuFragment.class);
        foreground.pause().stop();
        ann.send(GameMessage.create(GameMessage.Type.JoinRoom, "roomUniqueId", "casual"));
        String annsTable = ann.await(GameMessage.Type.TableUpdate).getParameterJson().getJsonObject("table").getString("uuid");
        ann.send(GameMessage.create(GameMessage.Type.JoinTable, "tableUuid", annsTable));
        Bundle push = new Bundle();
        push.putString("dataJsonString", new JsonObject().put("invite", new JsonObject().put("uid", ann.userId).put("rid", "casual").put("tid", annsTable))
                .put("aps", new JsonObject().put("alert", "Ann invited you to a game of Euchre.")).toString());
        Robolectric.setupService(MultiplayerMessagingService.class).onMessageReceived(new RemoteMessage(push));
        shadowOf(Looper.getMainLooper()).idle();

        // The push's notification, opened: the app asks, and Join seats the user at Ann's table.
        NotificationManager notifications = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ann invited you to a game of Euchre.", shadowOf(posted).getContentTitle().toString());
        Robolectric.buildActivity(NotificationHandlerActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup();
        foreground.restart().resume();
        AlertDialog asked = awaitDialog(AlertDialog.class);
        assertEquals("Game Invitation", shadowOf(asked).getTitle().toString());
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> state().getCurrentTable() != null && annsTable.equals(state().getCurrentTable().getUuid())
                && state().getCurrentTable().getSelfPlayer() != null);
    }

    private static String get(String api, long userId, String token, String more) throws Exception {
        URL url = new URL("https://account-api.example:8443/api/" + api + "?userId=" + userId + "&userAuthenticationToken=" + token
                + "&appGroupName=" + AndroidUtils.getAppGroupName() + more);
        return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aDisconnectMidGameIsReported() throws Exception {
        MultiplayerMenuActivity menu = enterMultiplayer("google", "pat-id-token", "Pat");
        joinTheRatedPoolAndStartAGame(menu);

        // The connection drops (the server goes away): the user is told, and is out of multiplayer.
        gameServer.stop();
        AlertDialog alert = awaitDialog(AlertDialog.class);
        assertEquals("Disconnected", shadowOf(alert).getTitle().toString());
        assertTrue(state().isPlayerDisconnected());
        assertFalse(multiplayerController().isMultiplayerActive());
    }

    @Test
    public void achievementsEarnedSignedInShowOnAFreshInstallSignedInToTheSameAccountWhoseOwnReachTheAccount() throws Exception {
        // Signed in on one device: an online game finished at noon earns Connected, and the account keeps it.
        MultiplayerMenuActivity menu = enterMultiplayer("google", "pat-id-token", "Pat");
        long userId = accountService().getCurrentUserId();
        menu.getOnBackPressedDispatcher().onBackPressed();
        awaitMainScreen();
        playGameAt(12, true);
        idleUntil(() -> accountAchievements(userId).has("connected"));
        assertFalse(accountAchievements(userId).has("nightowl"));

        // A fresh install on another device: a game finished at 1 AM earns Night Owl before signing in.
        startAFreshInstall();
        playGameAt(1, false);
        // The achievements screen's first prompt: Sync Achievements, the consent and Google, to the same account.
        ActivityController<AchievementActivity> screen = openAchievements();
        awaitDialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signIn("google", "pat-id-token", null, false);
        idleUntil(() -> accountAchievements(userId).has("nightowl"));
        assertEquals(userId, accountService().getCurrentUserId());
        assertEquals(1.0, ((Number) accountAchievements(userId).getJsonObject("nightowl").get("progress")).doubleValue(), 0.0);

        // Opened again, the screen shows Connected unlocked beside Night Owl.
        screen.pause().stop().destroy();
        ListView list = openAchievements().get().findViewById(R.id.achievement_list_view);
        for (String title : new String[] {"Connected", "Night Owl"}) {
            assertEquals(title, View.INVISIBLE, achievementItem(list, title).findViewById(R.id.locked_image_view).getVisibility());
        }
    }

    /** A whole AI game as the app's current game (AppScreensTest's), finished with the device's clock at that hour. */
    private static void playGameAt(int hour, boolean online) {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(hour - Instant.now().atZone(ZoneOffset.UTC).getHour() + 12, 24) - 12)));
        try {
            com.ixdaria.euchre.AppScreensTest.playGame(online);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The achievements the account stand-in keeps in the user's "achievements" property. */
    private JsonObject accountAchievements(long userId) {
        Object kept = ((Map<?, ?>) accounts.getUser(userId).get("properties")).get("achievements");
        return new JsonObject(kept != null ? (String) kept : "{}");
    }

    /** This device's process ends; a fresh install (no stored data) starts on the stand-ins' config. */
    private void startAFreshInstall() throws Exception {
        multiplayerController().disconnectMultiplayer();
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        DependencyInjector.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        new com.ixdaria.euchre.AppScreensTest().forgetTheAdSdkStart();
        RuntimeEnvironment.getApplication().onCreate();
        main = EuchreAppStartTest.startApp();
        mainActivity = main.get();
        foreground = main;
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        idleUntil(() -> appConfig.hasKey("AccountApiHost"));
    }

    /** The main menu's Achievements, started as the system would. */
    private ActivityController<AchievementActivity> openAchievements() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        mainActivity.findViewById(com.ixdaria.cardgame.ui.R.id.buttonAchievements).performClick();
        return Robolectric.buildActivity(AchievementActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** The achievement's item on the achievements screen, as its list builds the rows. */
    private static View achievementItem(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            for (TextView label : withId(list.getAdapter().getView(i, null, list), R.id.label)) {
                if (title.equals(label.getText().toString())) {
                    return (View) label.getParent();
                }
            }
        }
        throw new AssertionError("No achievement " + title);
    }

    // Helpers

    private static View friendRow(ListView friends, String name) {
        // Each row as the list builds it, whether or not it is scrolled into view.
        for (int i = 0; i < friends.getAdapter().getCount(); i++) {
            View row = friends.getAdapter().getView(i, null, friends);
            TextView nameView = row.findViewById(R.id.textViewPlayerName);
            if (nameView != null && nameView.getVisibility() == View.VISIBLE && name.equals(nameView.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * From the main menu's Multiplayer button: the GDPR consent, the login dialog, the service's
     * sign-in, the new account's setup with the name, and the multiplayer main menu.
     */
    private MultiplayerMenuActivity enterMultiplayer(String service, String token, String name) throws Exception {
        boolean consented = ShadowDialog.getLatestDialog() != null;
        mainActivity.findViewById(com.ixdaria.cardgame.ui.R.id.buttonMultiplayer).performClick();
        signIn(service, token, name, consented);
        return nextMenu(MainMenuFragment.class);
    }

    /** The consent (unless given), the login dialog, the service's sign-in and, for a new account, its setup. */
    private void signIn(String service, String token, String name, boolean consented) throws Exception {
        System.setProperty(service.equals("google") ? "googleSignIn.idToken" : "facebookLogin.accessToken", token);
        assertTrue(AndroidUtils.isGDPRUser());

        if (!consented) {
            Dialog consent = awaitDialog(MultiplayerGDPRConsentDialog.class);
            consent.findViewById(R.id.buttonAgree).performClick();
        }
        Dialog login = awaitDialog(MultiplayerLoginDialog.class);
        login.findViewById(service.equals("google") ? R.id.buttonGoogle : R.id.buttonFacebook).performClick();

        if (name != null) {
            MultiplayerMenuActivity setup = nextMenu(EditProfileMenuFragment.class);
            ((EditText) setup.findViewById(R.id.editTextDisplayName)).setText(name);
            setup.findViewById(R.id.buttonSave).performClick();
        }
    }

    /** Presses the menu button (a GameMenuButtonFragment) and follows to the screen it opens. */
    private MultiplayerMenuActivity openFromMainMenu(MultiplayerMenuActivity menu, int button, Class<? extends MultiplayerMenuFragment> fragment)
            throws Exception {
        press(menu, button);
        return nextMenu(fragment);
    }

    /** From the menu's Rooms, Social's table list, Create Game and its Create Game: the user at a new table on the game screen. */
    private void createATableInSocial(MultiplayerMenuActivity menu) throws Exception {
        MultiplayerMenuActivity roomsScreen = openFromMainMenu(menu, R.id.fragmentRooms, JoinRoomMenuFragment.class);
        ListView rooms = roomsScreen.findViewById(R.id.listViewRooms);
        idleUntil(() -> rooms.getAdapter().getCount() == 3);
        rooms.getAdapter().getView(1, null, rooms).findViewById(R.id.gameMenuButton).performClick();
        nextMenu(TableListMenuFragment.class).findViewById(R.id.buttonCreateGame).performClick();
        nextMenu(CreateTableMenuFragment.class).findViewById(R.id.buttonCreateGame).performClick();
        awaitMainScreen();
    }

    /** From the menu's Pools, the rated pool, waiting, then the game the stand-in starts on the game screen. */
    private void joinTheRatedPoolAndStartAGame(MultiplayerMenuActivity menu) throws Exception {
        MultiplayerMenuActivity poolsScreen = openFromMainMenu(menu, R.id.fragmentPools, JoinPoolMenuFragment.class);
        ListView pools = poolsScreen.findViewById(R.id.listViewPools);
        idleUntil(() -> pools.getAdapter().getCount() == 3);
        pools.getAdapter().getView(1, null, pools).findViewById(R.id.gameMenuButton).performClick();
        nextMenu(PoolWaitingMenuFragment.class);
        awaitMainScreen();
        idleUntil(() -> state().getGame() != null && state().getGame().getCurrentHand() != null);
    }

    /** The game screen's options (during a game, from its button), Leave, and Leave in the confirmation. */
    private void leaveTableFromGameScreen() throws Exception {
        boolean playing = state().getGame() != null;
        if (playing) {
            mainActivity.findViewById(R.id.buttonMultiplayerGameOptions).performClick();
            idleUntil(() -> mainActivity.findViewById(R.id.buttonLeave).isShown());
        }
        mainActivity.findViewById(R.id.buttonLeave).performClick();
        if (playing) {
            awaitDialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    private static void clickPopupItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().startsWith(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    private static <V> List<V> views(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static MultiplayerState state() {
        return DependencyInjector.getObjectWithGlobalId("MultiplayerState");
    }

    private static void press(MultiplayerMenuActivity menu, int button) {
        ((ViewGroup) menu.getFragment().getChildFragmentManager().findFragmentById(button).getView()).getChildAt(0).performClick();
    }

    /** The views in the group that carry a name (the avatar cells), in order. */
    private static void tagged(ViewGroup group, List<View> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getTag() instanceof String) {
                found.add(child);
            } else if (child instanceof ViewGroup) {
                tagged((ViewGroup) child, found);
            }
        }
    }

    /** Back from the screen, as the user goes: the screen before it shows, then this one stops. */
    private MultiplayerMenuActivity back(MultiplayerMenuActivity from, Class<? extends MultiplayerMenuFragment> to) throws Exception {
        from.getOnBackPressedDispatcher().onBackPressed();
        return nextMenu(to);
    }

    /** The app closes the menu screen: the main activity shows again. */
    private void awaitMainScreen() throws Exception {
        idleUntil(() -> foreground.get().isFinishing());
        foreground.pause();
        main.restart().resume();
        foreground.stop().destroy();
        foreground = main;
    }

    private ActivityController<MultiplayerMenuActivity> controllerOf(MultiplayerMenuActivity activity) {
        return menus.stream().filter(c -> c.get() == activity).findFirst().get();
    }

    private static AccountService accountService() {
        return DependencyInjector.getObjectWithGlobalId("AccountService");
    }

    private static MultiplayerController<?> multiplayerController() {
        return DependencyInjector.getObjectWithGlobalId("MultiplayerController");
    }

    private static MultiplayerLoginController loginController() {
        return DependencyInjector.getObjectWithGlobalId("MultiplayerLoginController");
    }

    private <D extends Dialog> D awaitDialog(Class<D> type) throws Exception {
        idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** Follows the app to the next multiplayer menu screen it starts, showing the fragment. */
    private MultiplayerMenuActivity nextMenu(Class<? extends MultiplayerMenuFragment> fragment) throws Exception {
        List<Intent> intents = new ArrayList<>();
        idleUntil(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(MultiplayerMenuActivity.class.getName())) {
                intents.add(intent);
            }
            return !intents.isEmpty();
        });
        // As on a device: the screen before pauses, the new one shows, the one before stops.
        ActivityController<? extends Activity> before = foreground;
        before.pause();
        ActivityController<MultiplayerMenuActivity> controller = Robolectric.buildActivity(MultiplayerMenuActivity.class, intents.get(0)).setup();
        menus.add(controller);
        foreground = controller;
        before.stop();
        MultiplayerMenuActivity activity = controller.get();
        idleUntil(() -> fragment.isInstance(activity.getFragment()) && activity.getFragment().getView() != null);
        return activity;
    }

    /** The count a menu button shows at its right. */
    private static String rightLabel(MultiplayerMenuActivity menu, int id) {
        View button = menu.getFragment().getChildFragmentManager().findFragmentById(id).getView();
        return ((TextView) ((ViewGroup) button).getChildAt(1)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, its clock going on with the network's answers, until the condition holds. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
