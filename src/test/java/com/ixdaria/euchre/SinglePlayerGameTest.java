/*
 * Drives a single-player Euchre game through the app's own UI inside Robolectric, then checks the
 * game model behind it. Each test starts the app through EuchreAppStartTest.startApp, which here
 * also subscribes to the game's notifications. The tests then loop: untilMyTurn draws renderer
 * frames and idles the main looper until the user must act, answerByDefault or a test's own branch
 * answers, and assertions read the EuchreGame, EuchreHand and player objects fetched from
 * DependencyInjector by global id. Card touches are aimed by scanning the GL scene's hit test over
 * the surface and sent as synthetic MotionEvents shaped by the touch field. The notification,
 * play-type and text lists fill only as side effects of startApp and frames.
 */
package com.ixdaria.euchre;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.euchre.EuchreHandGameplayStage;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.ui.input.CardPlayType;
import com.ixdaria.cardgame.ui.input.CardPlayingTouchEventHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.ads.AdDebugConstants;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.view.HouseFullscreenAdActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import com.ixdaria.notification.NotificationCenter;
import android.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import com.ixdaria.euchre.cardgame.ui.EuchreMainActivity;
import com.ixdaria.euchre.cardgame.ui.EuchreUIHumanPlayer;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.mobilestorm.MobileStormEngineTest;
import com.ixdaria.mobilestorm.MobileStormSurfaceView;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.rendering.ViewportRenderer;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A single-player game against three AI players, started and played the way a user does: the main
 * menu's button, the bidding dialogs' buttons and touches on the cards, with the GL renderer's
 * frames drawn between steps. The shuffle is seeded through CardGameDebugConstants (DEBUG set).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MobileStormEngineTest.DeviceGLES20.class, qualifiers = "w800dp-h480dp-land")
public class SinglePlayerGameTest {
    /**
     * The gestures touchAt can send; the touch field picks one. CardPlayType is matched to them by
     * name, except SwipeUp, which is expected to register as a drag.
     */
    enum Touch { SingleTap, DoubleTap, Drag, SwipeUp }

    /**
     * Set by startApp and replaced on each restart, so restartAndContinue can tear down whichever
     * activity is running.
     */
    ActivityController<EuchreMainActivity> controller;
    public EuchreMainActivity activity;
    /**
     * Names of the observed game notifications in arrival order. Duplicates are kept so tests can
     * count hands and tricks with Collections.frequency, and the list survives restarts because
     * startApp subscribes again on each new NotificationCenter.
     */
    final List<String> gameNotifications = new ArrayList<>();
    /**
     * One entry per card the user played by touch, in order, so a test can compare its size before
     * and after a hand ends to tell a touch play from an automatic one.
     */
    final List<CardPlayType> playTypes = new ArrayList<>();
    /**
     * DoubleTap matches the app's default tap-to-play option; a test that switches to SingleTap
     * for playing must also change the stored option and restart.
     */
    Touch touch = Touch.DoubleTap;
    /**
     * Each distinct non-empty text seen on a shown TextView at the end of a frames call, in
     * first-seen order; text that appears and vanishes within one batch of frames is never
     * recorded.
     */
    final List<String> textsSeen = new ArrayList<>();

    @Before
    public void seedTheShuffle() throws Exception {
        // A new process: the ad SDKs' start and the session's ad provider are not kept from another test.
        new AppScreensTest().forgetTheAdSdkStart();
        // Set before startNewGameFromMenu deals, so every run of a test gets the same deals and
        // its loops reach the same situations.
        System.setProperty("DEBUG", "true");
        CardGameDebugConstants.SeededShufflingSeed = 20177065;
    }

    @After
    public void endProcess() {
        // Undone here so the next test's process starts without the debug property, the seed or
        // any registered objects.
        System.clearProperty("DEBUG");
        CardGameDebugConstants.SeededShufflingSeed = 0;
        DependencyInjector.reset();
    }

    // ---- the device's part and the app's state

    void frames(int n) {
        // Looked up on each call because a restart registers a new renderer under the same id.
        // Each frame is followed by 16 ms of main-looper time, so frames(5) advances the UI by 80
        // ms and frames(15) by 240 ms.
        ViewportRenderer renderer = DependencyInjector.getObjectWithGlobalId("MainViewportRenderer");
        for (int i = 0; i < n; i++) {
            renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        collectTexts(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth-first; a TextView counts only when isShown, so text in hidden
     * dialogs or gone layouts is skipped, and contains keeps each string once.
     */
    void collectTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty() && !textsSeen.contains(text)) {
                textsSeen.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Game, hand and player are read through DependencyInjector on each call, so after a restart
     * these helpers return the new process's objects rather than the ones from before.
     */
    public EuchreGame game() {
        return DependencyInjector.getObjectWithGlobalId("Game");
    }

    EuchreHand hand() {
        return game().getCurrentHand();
    }

    public EuchreUIHumanPlayer me() {
        // The user's seat is taken as South; the cast fails at once if another player type sits
        // there.
        return (EuchreUIHumanPlayer) game().playerWithPosition(PlayerPosition.South);
    }

    List<Card> myCards() {
        // A new list, so later plays do not change a list a test already holds, which the restart
        // test needs when it compares cards from before and after.
        return new ArrayList<>(hand().getHandForPlayer(me()).getCards());
    }

    /** The shown view with this id (both bidding dialogs hold a pass button and an alone switch). */
    public View find(View view, int id) {
        // Depth-first, returning the first match in child order; a view with the id that is not
        // shown is passed over but its children are still searched. Null when no shown view has
        // the id.
        if (view.getId() == id && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    public boolean shown(int id) {
        return find(activity.getWindow().getDecorView(), id) != null;
    }

    void click(int id) {
        View view = find(activity.getWindow().getDecorView(), id);
        // The resource entry name makes a failure say which button was missing rather than a bare
        // id number.
        assertNotNull("shown: " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        frames(5);
    }

    /** Presses the menu's single player button; the first launch's setup dialog starts the game. */
    void pressSinglePlayer() {
        // Looked up directly rather than through find; the frames then let the setup dialog or the
        // continue offer appear.
        activity.findViewById(com.ixdaria.cardgame.ui.R.id.buttonSinglePlayer).performClick();
        frames(5);
    }

    void startApp() {
        controller = EuchreAppStartTest.startApp();
        activity = controller.get();
        // Observers go on the NotificationCenter of this start; after DependencyInjector.reset a
        // new center exists, which is why each startApp subscribes again, appending to the same
        // lists.
        NotificationCenter center = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        for (String name : new String[]{"TrickDidEndNotification", "HandDidEndNotification", "GameDidEndNotification", "SelectInitialDealerDidEndNotification"}) {
            center.addObserver(n -> gameNotifications.add(n.getName()), name);
        }
        // The play type is read from the notification's user info under CardPlayTypeKey.
        center.addObserver(n -> playTypes.add((CardPlayType) n.getUserInfoKey(CardPlayingTouchEventHandler.CardPlayTypeKey)),
                CardPlayingTouchEventHandler.HumanPlayerDidPlayCardFromTouchEventNotification);
    }

    void startNewGameFromMenu() {
        startApp();
        pressSinglePlayer();
        // On a first launch the latest dialog is taken as the setup dialog; its start button
        // begins the game.
        Dialog setup = ShadowDialog.getLatestDialog();
        setup.findViewById(com.ixdaria.cardgame.ui.R.id.startGameButton).performClick();
        frames(5);
    }

    // ---- touches on the cards

    /** The screen point of each of my cards' visible part, found by the scene's own hit test. */
    Map<Card, PointF> myCardPoints() {
        // The surface's size bounds the scan, and the viewport turns each sampled pixel into a
        // pick ray.
        MobileStormSurfaceView view = DependencyInjector.getObjectWithGlobalId("MobileStormSurfaceView");
        Viewport viewport = DependencyInjector.getObjectWithGlobalId("MainViewport");
        Scene scene = DependencyInjector.getObjectWithGlobalId("Scene");
        Map<Card, List<PointF>> hits = new LinkedHashMap<>();
        // Samples every sixth pixel in both directions, row by row; on a surface 800 px wide and
        // 480 high that is 134 by 80 points, so a visible strip of a card narrower than 6 px can
        // be missed.
        for (int y = 0; y < view.getHeight(); y += 6) {
            for (int x = 0; x < view.getWidth(); x += 6) {
                // Only the first hit counts, so where cards overlap a point belongs to the card in
                // front, and only cards in the PlayerCards group are kept, not cards on the table.
                SceneObjectHit hit = scene.getFirstHitSceneObject(viewport.rayFromPoint(x, y));
                if (hit != null && hit.getSceneObject() instanceof GraphicsCard
                        && ((GraphicsCard) hit.getSceneObject()).getGroupNames().contains("PlayerCards")) {
                    hits.computeIfAbsent(((GraphicsCard) hit.getSceneObject()).getCard(), c -> new ArrayList<>()).add(new PointF(x, y));
                }
            }
        }
        Map<Card, PointF> points = new LinkedHashMap<>();
        // Takes the middle sample in row-major order: a card hit at 9 sample points is touched at
        // the fifth, a point between its first and last hit rows rather than on an edge.
        hits.forEach((card, list) -> points.put(card, list.get(list.size() / 2)));
        return points;
    }

    /**
     * The down time of the gesture in progress; MotionEvent.obtain takes it for every event of
     * that gesture, so it is set only on ACTION_DOWN and reused for the moves and the up.
     */
    long downTime;

    void motion(int action, float x, float y) {
        MobileStormSurfaceView view = DependencyInjector.getObjectWithGlobalId("MobileStormSurfaceView");
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // Meta state 0 means no modifier keys; the event is recycled after dispatch, returning it
        // to MotionEvent's pool.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * An overload of Object.wait(long), not an override: an int argument picks this one, which
     * advances the main looper's clock instead of blocking the thread.
     */
    void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Touches the card the way the play type needs. */
    void touchCard(Card card) {
        // Points are scanned afresh for each touch, so a retry aims at the card's current place;
        // touchAt fails if the card was not hit anywhere on screen.
        touchAt(myCardPoints().get(card));
    }

    void touchAt(PointF p) {
        assertNotNull("a point to touch", p);
        // Times are main-looper milliseconds. SingleTap is 50 ms from down to up; DoubleTap is two
        // such taps 100 ms apart.
        switch (touch) {
            case SingleTap:
                motion(MotionEvent.ACTION_DOWN, p.x, p.y); wait(50); motion(MotionEvent.ACTION_UP, p.x, p.y);
                break;
            case DoubleTap:
                motion(MotionEvent.ACTION_DOWN, p.x, p.y); wait(50); motion(MotionEvent.ACTION_UP, p.x, p.y);
                wait(100);
                motion(MotionEvent.ACTION_DOWN, p.x, p.y); wait(50); motion(MotionEvent.ACTION_UP, p.x, p.y);
                break;
            // Drag moves up by p.y / 20 every 60 ms for ten steps: from p.y = 400 it passes 380,
            // 360 and so on to 200, half way to the top, then holds 200 ms before releasing there.
            case Drag:
                motion(MotionEvent.ACTION_DOWN, p.x, p.y);
                for (int i = 1; i <= 10; i++) {
                    wait(60);
                    motion(MotionEvent.ACTION_MOVE, p.x, p.y - i * p.y / 20);
                }
                wait(200);
                motion(MotionEvent.ACTION_MOVE, p.x, p.y / 2);
                wait(20);
                motion(MotionEvent.ACTION_UP, p.x, p.y / 2);
                break;
            // SwipeUp covers 200 px in five 40 px steps, 10 ms apart, a fast short flick in
            // contrast to the slow drag.
            case SwipeUp:
                motion(MotionEvent.ACTION_DOWN, p.x, p.y);
                for (int i = 1; i <= 5; i++) {
                    wait(10);
                    motion(MotionEvent.ACTION_MOVE, p.x, p.y - i * 40);
                }
                motion(MotionEvent.ACTION_UP, p.x, p.y - 200);
                break;
        }
        // The same 400 ms of looper time and five frames follow every gesture kind, so any delayed
        // handling the touch started runs before the caller checks the hand.
        wait(400);
        frames(5);
    }

    // ---- the game's course

    boolean myTurn() {
        EuchreHand hand = hand();
        // True only when a hand exists, the current player is the user, and the user has either an
        // action to choose or a card to play.
        return hand != null && hand.getCurrentPlayer() == me() && !(me().getAvailableActions().isEmpty() && me().getPlayableCards().isEmpty());
    }

    /**
     * Counted by closeShownAd, one for each house fullscreen ad activity the app started.
     */
    public int adsShown;

    /** A fullscreen house ad the app started is closed, as the user closes it. */
    public void closeShownAd() {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started ad is
        // seen once; any other started activity is taken off here without being counted.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent != null && intent.getComponent().getClassName().equals(HouseFullscreenAdActivity.class.getName())) {
            adsShown++;
            // The ad activity is built from the very intent the app sent and closed by its own
            // close button, as a user would.
            Robolectric.buildActivity(HouseFullscreenAdActivity.class, intent).setup().get().findViewById(com.ixdaria.android.R.id.close_button).performClick();
            frames(5);
        }
    }

    /** Draws frames until the user is asked for something or the game-end dialog shows. */
    public void untilMyTurn() {
        // At most 400 rounds of 15 frames, 6000 frames or 96 s of looper time, before the test
        // fails naming the stage, current player, playable cards and cards on screen.
        for (int i = 0; i < 400; i++) {
            frames(15);
            closeShownAd();
            // The game-end dialog ends the wait even when it is not the user's turn.
            if (shown(R.id.buttonPlayAgain)) return;
            if (myTurn()) {
                EuchreHandGameplayStage stage = hand().getCurrentStage();
                // Each bidding stage also needs its dialog shown, buttonOrderUpTrump for ordering
                // up and buttonHearts for calling, so the loop returns only once the user can
                // answer on screen.
                if (stage == EuchreHandGameplayStage.OrderUpTrumpStage && shown(R.id.buttonOrderUpTrump)) return;
                if (stage == EuchreHandGameplayStage.CallTrumpStage && shown(R.id.buttonHearts)) return;
                // Asked for a card only when the UI allows one (not while autoplay plays it).
                HandController<?> handController = DependencyInjector.getObjectWithGlobalId("HandController");
                if ((stage == EuchreHandGameplayStage.DiscardStage || stage == EuchreHandGameplayStage.PlayCardsStage)
                        && handController.isCardPlayingAllowed() && !myCardPoints().isEmpty()) {
                    return;
                }
            }
        }
        fail("the user was never asked: " + (hand() == null ? null : hand().getCurrentStage() + " " + hand().getCurrentPlayer()
                + " playable " + me().getPlayableCards() + ", cards on screen " + myCardPoints().keySet()));
    }

    /** Plays one card (or discard) by touch; returns the card. */
    Card playACard() {
        List<Card> before = myCards();
        EuchreHand hand = hand();
        // The first card in the playable list is chosen; in the discard stage the same list
        // supplies the card to discard.
        Card card = me().getPlayableCards().get(0);
        touchCard(card);
        // The hand's own cards: a hand's last card may be dealt again in the next.
        for (int i = 0; i < 5 && hand.getHandForPlayer(me()).getCards().contains(card); i++) {
            frames(20);
            touchCard(card);
        }
        assertFalse("played " + card + " by " + touch, hand.getHandForPlayer(me()).getCards().contains(card));
        return card;
    }

    /** Passes or calls the first open suit when the user must. */
    public void answerByDefault() {
        // Order-up dialog: pass. Call dialog: pass when passing is offered, otherwise the first
        // enabled suit in the order hearts, spades, diamonds, clubs. Otherwise a card is played.
        if (shown(R.id.buttonOrderUpTrump)) {
            click(R.id.buttonPass);
        } else if (shown(R.id.buttonHearts)) {
            if (shown(R.id.buttonPass)) {
                click(R.id.buttonPass);
            } else {
                for (int id : new int[]{R.id.buttonHearts, R.id.buttonSpades, R.id.buttonDiamonds, R.id.buttonClubs}) {
                    // With hearts turned down and its button disabled, this calls spades.
                    if (activity.findViewById(id).isEnabled()) { click(id); break; }
                }
            }
        } else {
            playACard();
        }
    }

    /** A point on an unplayable card of mine (near its upper left, where no playable card lies over it). */
    PointF pointOnUnplayableCard(Card card) {
        Viewport viewport = DependencyInjector.getObjectWithGlobalId("MainViewport");
        Scene scene = DependencyInjector.getObjectWithGlobalId("Scene");
        // The node is read inside a transaction, with the commit in finally so an exception while
        // reading still closes the transaction.
        scene.startTransaction();
        float[] world;
        try {
            com.ixdaria.mobilestorm.scenegraph.SceneNode node = null;
            // The last PlayerCards object whose card equals the one wanted supplies the node whose
            // world position is projected below.
            for (Object o : scene.getSceneObjectGroupByName("PlayerCards")) {
                if (((GraphicsCard) o).getCard().equals(card)) node = ((GraphicsCard) o).getSceneNode();
            }
            world = new float[]{node.getWorldX(), node.getWorldY(), node.getWorldZ()};
        } finally {
            scene.commitTransaction();
        }
        com.ixdaria.mobilestorm.rendering.Frustum f = viewport.getFrustum();
        float w = viewport.getSizePx().getWidth(), h = viewport.getSizePx().getHeight();
        // A perspective projection by hand: x / -z is placed between the frustum's left and right
        // bounds and scaled to 0..w px. With left = -1, right = 1, w = 800 and a node at x = 0.5,
        // z = -1, cx = (0.5 + 1) / 2 * 800 = 600.
        float cx = (world[0] / -world[2] - f.left) / (f.right - f.left) * w;
        // The same for y, subtracted from h because screen rows count down from the top while
        // world y points up.
        float cy = h - (world[1] / -world[2] - f.bottom) / (f.top - f.bottom) * h;
        // Tries offsets up and left of the projected point, dy from 30 to 60 px and dx from 45
        // down to 15 px, 16 points in all; returns the first whose first hit is not a
        // GraphicsCard, or null when all 16 hit one.
        for (int dy = 30; dy <= 60; dy += 10) {
            for (int dx = 45; dx >= 15; dx -= 10) {
                SceneObjectHit hit = scene.getFirstHitSceneObject(viewport.rayFromPoint(cx - dx, cy - dy));
                if (hit == null || !(hit.getSceneObject() instanceof GraphicsCard)) {
                    return new PointF(cx - dx, cy - dy);
                }
            }
        }
        return null;
    }

    // ---- the tests

    int[] suitButtons = {R.id.buttonHearts, R.id.buttonSpades, R.id.buttonDiamonds, R.id.buttonClubs};
    /**
     * Parallel to suitButtons: index i pairs a button with its suit, for checking which buttons
     * are enabled and which suit a click should make trump.
     */
    Suit[] buttonSuits = {Suit.Hearts, Suit.Spades, Suit.Diamonds, Suit.Clubs};

    @Test
    public void biddingPassOrderUpCallATrumpAndGoAlone() {
        startNewGameFromMenu();

        untilMyTurn();
        // Dealer selection came first, with its message.
        assertTrue(gameNotifications.contains("SelectInitialDealerDidEndNotification"));
        assertTrue(textsSeen.toString(), textsSeen.stream().anyMatch(t -> t.contains("first black jack")));
        boolean passed = false, orderedUpAlone = false, orderedUp = false, called = false;
        // Ends only after each of the four bids has been made once; any other question the user
        // gets meanwhile is answered by default.
        while (!(passed && orderedUpAlone && orderedUp && called)) {
            untilMyTurn();
            assertFalse("the game ended before each bid", shown(R.id.buttonPlayAgain));
            EuchreHand hand = hand();
            if (shown(R.id.buttonOrderUpTrump)) {
                Card up = hand.getTrumpCard();
                // First order-up offer: pass; second: order up alone through the shown alone
                // switch; third: order up with a partner; any later offer: pass while waiting for
                // a call.
                if (!passed) {
                    click(R.id.buttonPass);
                    passed = true;
                    // After a pass the turn has moved on and no trump is set yet.
                    assertNotSame(me(), hand.getCurrentPlayer());
                    assertEquals(Suit.None, hand.getTrumpSuit());
                } else if (!orderedUpAlone) {
                    find(activity.getWindow().getDecorView(), R.id.switchAlone).performClick();
                    click(R.id.buttonOrderUpTrump);
                    orderedUpAlone = true;
                    assertSame(me(), hand.getTrumpPlayer());
                    assertEquals(up.getSuit(), hand.getTrumpSuit());
                    assertTrue(hand.isSolo());
                } else if (!orderedUp) {
                    click(R.id.buttonOrderUpTrump);
                    orderedUp = true;
                    assertSame(me(), hand.getTrumpPlayer());
                    assertEquals(up.getSuit(), hand.getTrumpSuit());
                    assertFalse(hand.isSolo());
                } else {
                    click(R.id.buttonPass);
                }
                assertFalse(shown(R.id.buttonOrderUpTrump));
            } else if (shown(R.id.buttonHearts) && !called && shown(R.id.buttonPass)) {
                Suit up = hand.getTrumpCard().getSuit();
                for (int i = 0; i < 4; i++) {
                    View button = find(activity.getWindow().getDecorView(), suitButtons[i]);
                    assertEquals("only the turned-down suit is refused", buttonSuits[i] != up, button.isEnabled());
                }
                // Calls spades when hearts was turned down, else hearts: with clubs turned down, i
                // = 0 and hearts becomes trump.
                int i = up == Suit.Hearts ? 1 : 0;
                click(suitButtons[i]);
                called = true;
                assertSame(me(), hand.getTrumpPlayer());
                assertEquals(buttonSuits[i], hand.getTrumpSuit());
                assertFalse(hand.isSolo());
                assertFalse(shown(R.id.buttonHearts));
            } else {
                answerByDefault();
            }
        }
    }

    @Test
    public void theDealerPicksUpAndTheUserDiscards() {
        startNewGameFromMenu();
        boolean aiDealerPickedUp = false, iDiscarded = false;
        Card orderedUpCard = null;
        while (!(aiDealerPickedUp && iDiscarded)) {
            untilMyTurn();
            assertFalse("the game ended first", shown(R.id.buttonPlayAgain));
            EuchreHand hand = hand();
            if (shown(R.id.buttonOrderUpTrump)) {
                boolean meDealing = hand.getDealer() == me();
                // Orders up only when that can still give a missing case: as dealer, to reach the
                // discard; in another seat, to watch an AI dealer pick up. Otherwise passes.
                if ((meDealing && !iDiscarded) || (!meDealing && !aiDealerPickedUp)) {
                    orderedUpCard = hand.getTrumpCard();
                    click(R.id.buttonOrderUpTrump);
                } else {
                    click(R.id.buttonPass);
                }
            } else if (hand.getCurrentStage() == EuchreHandGameplayStage.DiscardStage) {
                // The dealer (the user) has picked up the turned-up card: six cards, one to discard.
                Card up = hand.getTrumpCard();
                assertSame(me(), hand.getDealer());
                assertEquals(6, myCards().size());
                assertTrue(myCards().contains(up));
                assertTrue(textsSeen.contains("Discard one"));
                // The discard goes through the same touch path as a play.
                Card discarded = playACard();
                assertEquals(discarded, hand.getDiscardedCard());
                assertEquals(5, myCards().size());
                assertEquals(EuchreHandGameplayStage.PlayCardsStage, hand.getCurrentStage());
                iDiscarded = true;
            } else {
                // Checked on the first turn after the user's order-up while no trick is complete
                // and the user holds trump, so the dealer's pickup is the latest change to the
                // hands.
                if (orderedUpCard != null && hand.getDealer() != me() && hand.getCurrentStage() == EuchreHandGameplayStage.PlayCardsStage
                        && hand.getCompletedTricks().isEmpty() && hand.getTrumpPlayer() == me()) {
                    // An AI dealer picked up the card the user ordered up and discarded one.
                    List<Card> dealerCards = hand.getHandForPlayer(hand.getDealer()).getCards();
                    assertNotNull(hand.getDiscardedCard());
                    // The ordered-up card is either in the dealer's hand or was itself the
                    // discard.
                    assertTrue(dealerCards.contains(orderedUpCard) || orderedUpCard.equals(hand.getDiscardedCard()));
                    assertFalse(dealerCards.contains(hand.getDiscardedCard()));
                    aiDealerPickedUp = true;
                }
                // Cleared on every other turn, so only the turn right after an order-up is
                // checked.
                orderedUpCard = null;
                answerByDefault();
            }
        }
    }

    /** Closes the app part-way and starts it again, then continues the saved game from the menu. */
    void restartAndContinue() {
        // The same sequence as a second launch in EuchreAppStartTest: the activity is destroyed,
        // the injector reset and the application's onCreate run again, so only stored preferences
        // and files carry over.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        DependencyInjector.reset();
        RuntimeEnvironment.getApplication().onCreate();
        startApp();
        pressSinglePlayer();
        // With a game saved, the single player button raises this offer; its positive button
        // continues the game.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(5);
    }

    @Test
    public void cardsArePlayedByEachPlayTypeAndIllegalCardsAreRefused() {
        startNewGameFromMenu();
        // Gestures still to try, in this order; SingleTap comes last because it needs the stored
        // option and a restart.
        List<Touch> toPlay = new ArrayList<>(java.util.Arrays.asList(Touch.DoubleTap, Touch.Drag, Touch.SwipeUp, Touch.SingleTap));
        boolean refused = false, loneTapIgnored = false;
        // Continues until every gesture has played a card and an illegal touch has been refused
        // once.
        while (!toPlay.isEmpty() || !refused) {
            untilMyTurn();
            assertFalse("the game ended first", shown(R.id.buttonPlayAgain));
            if (hand().getCurrentStage() != EuchreHandGameplayStage.PlayCardsStage) {
                answerByDefault();
                continue;
            }
            int cards = myCards().size();
            // A refusal is tried on the first turn with an unplayable card; when
            // pointOnUnplayableCard gives null it waits for a later turn.
            if (!refused && !me().getUnplayableCards().isEmpty()) {
                Card illegal = me().getUnplayableCards().get(0);
                PointF p = pointOnUnplayableCard(illegal);
                if (p != null) {
                    touchAt(p);
                    frames(20);
                    assertTrue(myCards().contains(illegal));
                    assertEquals(cards, myCards().size());
                    // Still the user's turn after the refused touch.
                    assertTrue(myTurn());
                    refused = true;
                }
            }
            if (!loneTapIgnored) {
                // Under the default option (double tap) a single tap plays nothing.
                touch = Touch.SingleTap;
                touchCard(me().getPlayableCards().get(0));
                frames(20);
                assertEquals(cards, myCards().size());
                loneTapIgnored = true;
            }
            // Takes the next gesture, or keeps the current one once the list is empty.
            touch = toPlay.isEmpty() ? touch : toPlay.remove(0);
            if (touch == Touch.SingleTap) {
                // The option as stored by the options screen (1: single tap), read at the app's next start.
                AppKeyValueStore store = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
                store.setInt("ASTapToPlayOptionKey", 1);
                restartAndContinue();
                untilMyTurn();
                // The restored turn has the same number of cards as before the restart.
                assertEquals(cards, myCards().size());
            }
            int before = playTypes.size();
            playACard();
            assertEquals(cards - 1, myCards().size());
            // A swipe up is taken by the drag handler (first in the list) as a flick, and played as a drag.
            assertEquals(touch == Touch.SwipeUp ? CardPlayType.Drag : CardPlayType.valueOf(touch.name()), playTypes.get(before));
            if (touch == Touch.SingleTap) {
                // Clearing the list and keeping SingleTap means any later turns, while a refusal
                // is still pending, play by single tap under the stored option.
                toPlay.clear();
                touch = Touch.SingleTap;
            }
        }
    }

    @Test
    public void aGameRunsToItsEndAndANewGameFollows() {
        // The house ads, which always fill.
        ((AppKeyValueStore) DependencyInjector.getObjectWithGlobalId("KeyValueStore")).setString(AdDebugConstants.DebugAdProviderKey, AdManagementUtil.MediationProviderHouse);
        startNewGameFromMenu();
        while (true) {
            untilMyTurn();
            if (shown(R.id.buttonPlayAgain)) break;
            // The score display shows the game's score of each team.
            TextView red = (TextView) find(activity.getWindow().getDecorView(), R.id.red_score_text_view);
            TextView blue = (TextView) find(activity.getWindow().getDecorView(), R.id.blue_score_text_view);
            assertNotNull(red);
            Player west = game().playerWithPosition(PlayerPosition.West);
            // Compared as sets, so the check does not depend on which team is shown in red; West's
            // score stands for the opposing team.
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(String.valueOf(game().scoreForPlayer(me())), String.valueOf(game().scoreForPlayer(west)))),
                    new java.util.HashSet<>(java.util.Arrays.asList(red.getText().toString(), blue.getText().toString())));
            answerByDefault();
        }
        EuchreGame ended = game();
        assertTrue(ended.isGameOver());
        Player west = ended.playerWithPosition(PlayerPosition.West);
        // The winning team has at least ten points.
        assertTrue(Math.max(ended.scoreForPlayer(me()), ended.scoreForPlayer(west)) >= 10);
        assertTrue(gameNotifications.contains("GameDidEndNotification"));
        assertTrue(java.util.Collections.frequency(gameNotifications, "HandDidEndNotification") >= 2);
        assertTrue(java.util.Collections.frequency(gameNotifications, "TrickDidEndNotification") >= 10);
        assertTrue(shown(R.id.buttonStopPlaying));
        // The AI players' chat: the first game's welcome from the top player.
        assertTrue(textsSeen.toString(), textsSeen.contains("Welcome to Euchre!\nLet's Play!"));
        assertTrue(textsSeen.toString(), textsSeen.stream().anyMatch(t -> t.equals("Try Again") || t.equals("Victory!") || t.equals("You Win!")));

        click(R.id.buttonPlayAgain);
        // After play again, untilMyTurn lets the new game deal before the checks.
        untilMyTurn();
        // An interstitial after every fourth hand that does not end the game, each closed back to the game.
        assertEquals((java.util.Collections.frequency(gameNotifications, "HandDidEndNotification") - 1) / 4, adsShown);
        // The crash reporter has the choice in its trail, under the install's user id, and the errors the app handled.
        String crashUser = ((AppKeyValueStore) DependencyInjector.getObjectWithGlobalId("KeyValueStore")).getString("FirebaseCrashlyticsUserIdKey");
        // The trail entry must carry the same user id the app stored under
        // FirebaseCrashlyticsUserIdKey.
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(log -> log.msg.startsWith("[user " + crashUser + "] gameEndDialogDidSelectPlayAgain(")));
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(log -> log.throwable != null));
        // A new EuchreGame object replaces the ended one, with both scores back at zero and a
        // five-card hand.
        assertNotSame(ended, game());
        assertFalse(game().isGameOver());
        assertEquals(0, game().scoreForPlayer(me()));
        assertEquals(0, game().scoreForPlayer(game().playerWithPosition(PlayerPosition.West)));
        assertEquals(5, myCards().size());
    }

    @Test
    public void closedPartWayTheGameContinuesAtTheSameTurn() {
        startNewGameFromMenu();
        // Play until the user is to play the second card of a hand.
        while (true) {
            untilMyTurn();
            assertFalse(shown(R.id.buttonPlayAgain));
            // Four cards in the play stage means one trick is complete, which is checked again
            // after the restart.
            if (hand().getCurrentStage() == EuchreHandGameplayStage.PlayCardsStage && myCards().size() == 4) break;
            answerByDefault();
        }
        EuchreHand hand = hand();
        List<Card> cards = myCards();
        List<Card> playable = new ArrayList<>(me().getPlayableCards());
        // Dealer and maker are kept as seats, not player objects, because the restart creates new
        // players.
        PlayerPosition dealer = hand.getDealer().getPosition();
        Suit trump = hand.getTrumpSuit();
        PlayerPosition maker = hand.getTrumpPlayer().getPosition();
        List<Card> trick = new ArrayList<>(hand.getCurrentTrick().getCards());
        int score = game().scoreForPlayer(me());

        restartAndContinue();
        untilMyTurn();
        hand = hand();
        assertEquals(EuchreHandGameplayStage.PlayCardsStage, hand.getCurrentStage());
        assertEquals(cards, myCards());
        assertEquals(playable, me().getPlayableCards());
        assertEquals(dealer, hand.getDealer().getPosition());
        assertEquals(trump, hand.getTrumpSuit());
        assertEquals(maker, hand.getTrumpPlayer().getPosition());
        assertEquals(trick, hand.getCurrentTrick().getCards());
        assertEquals(1, hand.getCompletedTricks().size());
        assertEquals(score, game().scoreForPlayer(me()));
        // And play goes on from there.
        touch = Touch.DoubleTap;
        playACard();
        assertEquals(3, myCards().size());
    }

    @Test
    public void aNewGameInPlaceOfTheOneInProgressLeavesNothingToContinue() {
        startNewGameFromMenu();
        untilMyTurn();
        // Back to the menu without ending the game; the negative button of the continue offer then
        // starts anew.
        click(R.id.buttonHome);
        pressSinglePlayer();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the click's queued work so the file check sees its result.
        shadowOf(Looper.getMainLooper()).idle();
        // Until the new game's first hand starts, no save is left for the abandoned game.
        assertFalse(activity.getFileStreamPath("gameInProgress.json").exists());
    }

    /** Plays on until the user is to play a card with this many left. */
    void untilAskedToPlay(int cards) {
        while (true) {
            untilMyTurn();
            assertFalse(shown(R.id.buttonPlayAgain));
            if (hand().getCurrentStage() == EuchreHandGameplayStage.PlayCardsStage && myCards().size() == cards) return;
            answerByDefault();
        }
    }

    long autoplayEvents() {
        // Counts analytics log lines for the autoplay event, so a test can tell from the
        // difference whether autoplay started.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(log -> log.msg.startsWith("Event GameplayAutoplayActivated ")).count();
    }

    /** The autoplay message's text while it shows, else null. */
    String autoplayMessage() {
        TextView text = (TextView) find(activity.getWindow().getDecorView(), com.ixdaria.cardgame.ui.R.id.autoplayText);
        // The message counts as showing only while its grandparent container has alpha above zero,
        // since the text view itself can stay shown while faded out.
        return text != null && ((View) text.getParent().getParent()).getAlpha() > 0 ? text.getText().toString() : null;
    }

    @Test
    public void theLastCardIsPlayedForTheUserUnlessAutoplayIsOff() {
        startNewGameFromMenu();
        // Autoplay Obvious Cards is on (its default): asked with two cards left, the user's last one is played for them.
        untilAskedToPlay(2);
        long events = autoplayEvents();
        playACard();
        EuchreHand hand = hand();
        int touches = playTypes.size();
        List<String> messages = new ArrayList<>();
        // Up to 100 rounds of 15 frames; each round records the message or null, so the list shows
        // whether the autoplay text appeared at any point while the hand finished.
        for (int i = 0; i < 100 && !hand.handOver(); i++) {
            frames(15);
            messages.add(autoplayMessage());
        }
        assertTrue(hand.handOver());
        // No touch play was reported, so the last card was played without a touch.
        assertEquals(touches, playTypes.size());
        assertTrue(messages.toString(), messages.contains("Autoplay (finishing hand)"));
        assertEquals(events + 1, autoplayEvents());

        // Off: the last card waits for the user's touch.
        ((AppKeyValueStore) DependencyInjector.getObjectWithGlobalId("KeyValueStore")).setBoolean("ASAutoplayKey", false);
        // Waits for a turn with a single card left after the option is turned off.
        untilAskedToPlay(1);
        // Sixty frames, 960 ms of looper time, give autoplay a chance to act before the checks
        // that it did not.
        frames(60);
        assertEquals(1, myCards().size());
        assertNull(autoplayMessage());
        playACard();
        // Still one more event than before the first hand: none was added with autoplay off.
        assertEquals(events + 1, autoplayEvents());
    }
}
