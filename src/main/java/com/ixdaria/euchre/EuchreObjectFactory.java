/*
 * Builds and wires the Euchre app's object graph in one static pass. createObjects registers the
 * scene and lifecycle manager, constructs managers, delegates and controllers, and has helpers
 * attach notification handlers and register touch handlers. Shared state lives in
 * DependencyInjector, where objects are registered by type, by global id, or appended to a named
 * list, and from which the Android context and key-value store are read back. It ends by building
 * styled text replacements for player messages: the word "alone" in a highlight color and each
 * suit symbol as a colored glyph span.
 */
package com.ixdaria.euchre;

import android.content.Context;
import android.text.Spannable;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.Resources;
import com.ixdaria.android.config.DebugConfig;
import com.ixdaria.android.input.TouchEventHandler;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.ui.MenuFragment;
import com.ixdaria.cardgame.ui.SceneControllerLifecycleManager;
import com.ixdaria.cardgame.ui.input.DoubleTapCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.input.DraggingCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.input.PrimaryCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.input.SingleTapCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.input.SwipeUpCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.notifications.GameNotificationProcessor;
import com.ixdaria.cardgame.ui.notifications.handlers.DealDidStartNotificationHandler;
import com.ixdaria.cardgame.ui.notifications.handlers.HandDidStartNotificationHandler;
import com.ixdaria.cardgame.ui.notifications.handlers.PlayerTurnDidEndNotificationHandler;
import com.ixdaria.cardgame.ui.notifications.handlers.PlayerTurnDidStartNotificationHandler;
import com.ixdaria.cardgame.ui.notifications.handlers.TrickDidEndNotificationHandler;
import com.ixdaria.cardgame.ui.notifications.handlers.TrickDidStartNotificationHandler;
import com.ixdaria.cardgame.ui.scenecontrollers.DealerChipController;
import com.ixdaria.cardgame.ui.scenecontrollers.DebugSceneController;
import com.ixdaria.cardgame.ui.scenecontrollers.TrickController;
import com.ixdaria.cardgame.ui.usermessages.PlayerMessageController;
import com.ixdaria.cardgame.ui.view.SuitSpan;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.euchre.achievements.EuchreAchievementManager;
import com.ixdaria.euchre.achievements.ui.EuchreAchievementDisplayDelegate;
import com.ixdaria.euchre.aipersonalities.EuchreAIPersonalityDatabase;
import com.ixdaria.euchre.aipersonalities.EuchreAIPersonalityNotificationProcessor;
import com.ixdaria.euchre.cardgame.ui.EuchreAutoplayMessageViewController;
import com.ixdaria.euchre.cardgame.ui.EuchreCardGameUIDelegate;
import com.ixdaria.euchre.cardgame.ui.EuchreCardPlayingHelper;
import com.ixdaria.euchre.cardgame.ui.EuchreGameAssetLoader;
import com.ixdaria.euchre.cardgame.ui.EuchreGameLifecycleManager;
import com.ixdaria.euchre.cardgame.ui.EuchreScoreboardViewController;
import com.ixdaria.euchre.cardgame.ui.notifications.handlers.EuchreDealDidEndNotificationHandler;
import com.ixdaria.euchre.cardgame.ui.notifications.handlers.EuchreGameDidEndNotificationHandler;
import com.ixdaria.euchre.cardgame.ui.notifications.handlers.EuchreGameDidStartNotificationHandler;
import com.ixdaria.euchre.cardgame.ui.notifications.handlers.EuchreHandDidEndNotificationHandler;
import com.ixdaria.euchre.cardgame.ui.notifications.handlers.EuchrePlayerDidReceiveActionRequestNotificationHandler;
import com.ixdaria.euchre.cardgame.ui.notifications.handlers.EuchrePlayerDidTakeActionNotificationHandler;
import com.ixdaria.euchre.cardgame.ui.notifications.handlers.EuchreSavedGameDidContinueNotificationHandler;
import com.ixdaria.euchre.cardgame.ui.notifications.handlers.SelectInitialDealerDidEndNotificationHandler;
import com.ixdaria.euchre.cardgame.ui.notifications.handlers.SelectInitialDealerDidStartNotificationHandler;
import com.ixdaria.euchre.cardgame.ui.scenecontrollers.EuchreDeckController;
import com.ixdaria.euchre.cardgame.ui.scenecontrollers.EuchreGameEndSceneController;
import com.ixdaria.euchre.cardgame.ui.scenecontrollers.EuchreHandController;
import com.ixdaria.euchre.cardgame.ui.scenecontrollers.EuchreKittyController;
import com.ixdaria.euchre.cardgame.ui.scenecontrollers.EuchreScoreDisplayController;
import com.ixdaria.euchre.multiplayer.EuchreMultiplayerDelegate;
import com.ixdaria.euchre.multiplayer.EuchreMultiplayerMenuFragmentFactory;
import com.ixdaria.euchre.statistics.EuchreStatisticsTracker;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.janoside.util.Tuple;

import java.util.ArrayList;
import java.util.List;

public class EuchreObjectFactory {

    /**
     * An AppKeyValueStore must be registered under "KeyValueStore" before this runs, because
     * createTouchEventHandlers calls getInt on it directly.
     */
    public static void createObjects() {

        MenuFragment mf = new MenuFragment();

        Scene scene = new Scene();
        // Registered without a global id, unlike the lifecycle manager below;
        // DebugTouchEventHandler requests its Scene by class, not by id.
        DependencyInjector.registerObject(scene);


        EuchreGameLifecycleManager gameLifecycleManager = new EuchreGameLifecycleManager();
        // Registered under the framework-level id "CardGameLifecycleManager", so code asking for
        // that id receives this Euchre instance.
        DependencyInjector.registerObject(gameLifecycleManager, "CardGameLifecycleManager");

        GameNotificationProcessor gameNotificationProcessor = new GameNotificationProcessor();
        EuchreAchievementManager achManager = new EuchreAchievementManager();
        EuchreAchievementDisplayDelegate achDiplayDelegate = new EuchreAchievementDisplayDelegate();
        EuchreStatisticsTracker statisticsTracker = new EuchreStatisticsTracker();

        SceneControllerLifecycleManager sceneControllerLifecycleManager = new SceneControllerLifecycleManager();

        EuchreCardGameUIDelegate uiDelegate = new EuchreCardGameUIDelegate();

        // Helpers run in this order: notification handlers, then scene controllers, then touch
        // handlers, which also register the card-playing helper and read the tap-to-play option.
        createNotificationHandlers(gameNotificationProcessor);

        createSceneControllers();

        createTouchEventHandlers();

        EuchreGameAssetLoader gameAssetLoader = new EuchreGameAssetLoader();

        EuchreMultiplayerDelegate multiplayerDelegate = new EuchreMultiplayerDelegate();
        EuchreMultiplayerMenuFragmentFactory multiplayerMenuFragmentFactory = new EuchreMultiplayerMenuFragmentFactory();



        EuchreAIPersonalityNotificationProcessor aiPersonalityNotificationProcessor = new EuchreAIPersonalityNotificationProcessor();
        EuchreAIPersonalityDatabase aiPersonalityDatabase = new EuchreAIPersonalityDatabase();

        // Only construct the Debug helper in debug scenarios
        if (DebugConfig.isAvailable()) {
            EuchreDebugHelper euchreDebugHelper = new EuchreDebugHelper();
        }

        // The cast throws ClassCastException if the object under this id is not a Context; the
        // result is passed to each suit span below.
        Context context = (Context) DependencyInjector.getObjectWithGlobalId("AndroidAppContext");


        // Each entry pairs a plain-text token with the Spannable that stands in for it; the order
        // is "alone", then Hearts, Diamonds, Clubs and Spades.
        List<Tuple<String, Spannable>> replacements = new ArrayList<Tuple<String, Spannable>>();

        // The word "alone" is both the key and the visible text, colored with the
        // trump_loner_color resource.
        Spannable aloneReplacement = AndroidUtils.coloredTextSpan("alone", Resources.color(R.color.trump_loner_color));
        replacements.add(new Tuple<String, Spannable>("alone", aloneReplacement));


        // Raw Tuple array because Java cannot create arrays of a generic type; each entry holds a
        // suit and an ARGB color int, opaque red for hearts and diamonds, opaque white for clubs
        // and spades.
        Tuple<Suit, Integer>[] suits = new Tuple[] {
                new Tuple(Suit.Hearts, 0xFFFF0000),
                new Tuple(Suit.Diamonds, 0xFFFF0000),
                new Tuple(Suit.Clubs, 0xFFFFFFFF),
                new Tuple(Suit.Spades, 0xFFFFFFFF),
        };

        for (Tuple<Suit, Integer> tuple : suits) {
            // Span size is the player_action_message_suit_size dimension in pixels; the color is
            // the suit's ARGB value from the table above.
            Spannable suitReplacement = SuitSpan.createSuitSpannable(context, tuple.getItem1(), Resources.dimenPx(R.dimen.player_action_message_suit_size), tuple.getItem2(), 1);
            // Keyed by the suit's symbolString(), so each suit symbol maps to the span built for
            // that suit.
            replacements.add(new Tuple(tuple.getItem1().symbolString(), suitReplacement));
        }

        // Registered only after all five entries are added, under the id constant that
        // PlayerMessageController declares.
        DependencyInjector.registerObject(replacements, PlayerMessageController.StyleReplacementsListId);
    }

    /**
     * Adds fifteen handlers in a fixed order. Nine come from the euchre package (game start and
     * end, initial-dealer start and end, hand end, deal end, action request, action taken,
     * saved-game continue); the turn, hand start, deal start and trick handlers come from the
     * shared cardgame package.
     */
    private static void createNotificationHandlers(GameNotificationProcessor notificationProcessor) {
        notificationProcessor.addHandler(new EuchreGameDidStartNotificationHandler());
        notificationProcessor.addHandler(new EuchreGameDidEndNotificationHandler());
        notificationProcessor.addHandler(new SelectInitialDealerDidStartNotificationHandler());
        notificationProcessor.addHandler(new SelectInitialDealerDidEndNotificationHandler());
        notificationProcessor.addHandler(new PlayerTurnDidStartNotificationHandler());
        notificationProcessor.addHandler(new PlayerTurnDidEndNotificationHandler());
        notificationProcessor.addHandler(new HandDidStartNotificationHandler());
        notificationProcessor.addHandler(new EuchreHandDidEndNotificationHandler());
        notificationProcessor.addHandler(new DealDidStartNotificationHandler());
        notificationProcessor.addHandler(new EuchreDealDidEndNotificationHandler());
        notificationProcessor.addHandler(new TrickDidStartNotificationHandler());
        notificationProcessor.addHandler(new TrickDidEndNotificationHandler());
        notificationProcessor.addHandler(new EuchrePlayerDidReceiveActionRequestNotificationHandler());
        notificationProcessor.addHandler(new EuchrePlayerDidTakeActionNotificationHandler());
        notificationProcessor.addHandler(new EuchreSavedGameDidContinueNotificationHandler());
    }

    /**
     * Constructs ten controllers and keeps no reference to them in this class;
     * DebugSceneController is built unconditionally, unlike the debug helper in createObjects,
     * which depends on DebugConfig.isAvailable().
     */
    private static void createSceneControllers() {
        DealerChipController dealerChipController = new DealerChipController();
        TrickController trickController = new TrickController();
        EuchreScoreDisplayController scoreDisplayController = new EuchreScoreDisplayController();
        EuchreScoreboardViewController scoreboardViewController = new EuchreScoreboardViewController();
        EuchreHandController handController = new EuchreHandController();
        EuchreDeckController deckController = new EuchreDeckController();

        EuchreKittyController kittyController = new EuchreKittyController();

        EuchreGameEndSceneController gameEndSceneController = new EuchreGameEndSceneController();

        EuchreAutoplayMessageViewController autoplayMessageViewController = new EuchreAutoplayMessageViewController();

        DebugSceneController debugSceneController = new DebugSceneController();
    }

    /**
     * Registers the Euchre card-playing helper under the generic id, builds the gesture list from
     * the stored tap-to-play option, then appends the primary handler to the "TouchEventHandlers"
     * list.
     */
    private static void createTouchEventHandlers() {
        EuchreCardPlayingHelper euchreCardPlayingHelper = new EuchreCardPlayingHelper();
        DependencyInjector.registerObject(euchreCardPlayingHelper, "CardPlayingHelper");

        AppKeyValueStore keyValueStore = (AppKeyValueStore)DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        // This value picks the tap gesture below: 0 selects double-tap, and any other value, such
        // as 1, selects single-tap.
        int tapToPlayCardKeyValue = keyValueStore.getInt("ASTapToPlayOptionKey");


        // Both tap handlers are constructed regardless of the option, but only one joins the list.
        SingleTapCardPlayingTouchEventHandler singleTapHandler = new SingleTapCardPlayingTouchEventHandler();
        DoubleTapCardPlayingTouchEventHandler doubleTapHandler = new DoubleTapCardPlayingTouchEventHandler();

        // List order is dragging, swipe-up, then the chosen tap handler.
        List<TouchEventHandler> cardPlayingTouchEventHandlers = new ArrayList<TouchEventHandler>();
        cardPlayingTouchEventHandlers.add(new DraggingCardPlayingTouchEventHandler());
        cardPlayingTouchEventHandlers.add(new SwipeUpCardPlayingTouchEventHandler());
        if (tapToPlayCardKeyValue == 0) {
            cardPlayingTouchEventHandlers.add(doubleTapHandler);
        } else {
            cardPlayingTouchEventHandlers.add(singleTapHandler);
        }

        // Registered as a whole list under one id, whereas the primary handler below is appended
        // with registerObjectInList to a named list.
        DependencyInjector.registerObject(cardPlayingTouchEventHandlers, "CardPlayingTouchEventHandlers");

        PrimaryCardPlayingTouchEventHandler primaryCardPlayingTouchEventHandler = new PrimaryCardPlayingTouchEventHandler();
        DependencyInjector.registerObjectInList(primaryCardPlayingTouchEventHandler, "TouchEventHandlers");
    }
}
