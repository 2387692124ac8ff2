/*
 * Works out where key game objects land on screen, in dp, by building throwaway scene graphs and
 * projecting model points on their nodes through the injected ObjectSpaceMapper. Each window or
 * safe-area change runs refreshAllValues, which resets every cached value and then reruns the
 * build and find steps; the getters hand out the results. Each simulate method starts from a fresh
 * Scene with an open transaction and stacks child nodes with translations and rotations, and
 * screenPointDp turns a model coordinate on the last node into dp. Boot button placement reuses
 * the per-position score points, converted from dp to px.
 */
package com.ixdaria.cardgame.ui;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppWindow;
import com.ixdaria.android.AppWindowChangeObserver;
import com.ixdaria.android.ColorUtils;
import com.ixdaria.android.Resources;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.SafeAreaChangeObserver;
import com.ixdaria.android.util.DebugOverlay;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.scenecontrollers.ScoreDisplayController;
import com.ixdaria.cardgame.ui.scenecontrollers.TableController;
import com.ixdaria.cardgame.ui.sceneobjects.OnTableScoreKeyPoint;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.util.Float2;
import com.ixdaria.mobilestorm.util.Float3;
import com.ixdaria.mobilestorm.util.ObjectSpaceMapper;
import com.ixdaria.multiplayer.ui.BootButtonPositioner;
import com.janoside.util.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectSpaceHelper implements AppWindowChangeObserver, SafeAreaChangeObserver, BootButtonPositioner {
    /**
     * Registers itself with the injector and the "SafeAreaChangeObservers" list, and asks for the
     * mapper and the window, which arrive through setObjectSpaceMapper and setAppWindow.
     */
    public ObjectSpaceHelper() {
        DependencyInjector.registerObject(this);
        DependencyInjector.registerObjectInList(this, "SafeAreaChangeObservers");
        DependencyInjector.requestInjection(this, "ObjectSpaceMapper", "objectSpaceMapper");
        DependencyInjector.requestInjection(this, "AppWindow", "appWindow");

        // Gives getGameplayUISafeRectDp a non-null (empty) rect before the first refresh; the
        // other cached values stay null or 0 until then.
        gameplayUISafeRectDp = new RectF();
    }

    @Override
    public void onAppWindowChanged(AppWindow appWindow) {
        // Nothing is cached per window, so every change recomputes all values.
        refreshAllValues();
    }

    @Override
    public void onSafeAreaChanged(SafeArea safeArea) {
        // The new safe area is stored before the refresh because screenPointDp reads its insets.
        this.safeArea = safeArea;

        refreshAllValues();
    }

    @Override
    public Float2 getBootButtonTopCenterPx(RelativePlayerPosition playerPosition) {
        // Reads the dp point that findOnTableScoreTopCenters stored, so it needs a completed
        // refresh; before that the map is null.
        Float2 topCenterDp = onTableScoreTopCentersByPosition.get(playerPosition);
        return new Float2(AndroidUtils.dpToPx(topCenterDp.getX()), AndroidUtils.dpToPx(topCenterDp.getY()));
    }

    private void refreshAllValues() {
        // Without the window there is no zoom level, size or projection, so the refresh waits
        // until the window is injected.
        if (appWindow == null) {
            return;
        }

        if (AndroidDebugConstants.ShowDebugUI) {
            // Clears the previous refresh's markers so redrawn debug shapes do not pile up.
            DebugOverlay.deleteGroup(DebugOverlayGroup);
        }

        // Scalars restart at -1 and points at (0,0), so no value from the old window or insets
        // survives into the new one.
        tableCenterDp = new PointF();
        cardFanTopYDp = -1;
        euchreKittyTopCardCenterDp = new PointF();
        euchreKittyTopCardTopCenterDp = new PointF();
        euchreTurnedUpCardLeftXDp = -1;
        euchreDealerChipInitialTopDp = new PointF();
        heartsExchangeSlotsTopYDp = -1;
        heartsExchangeSlotsBottomYDp = -1;
        // A new RectF replaces the old one, so a caller still holding the rect from an earlier
        // refresh keeps the old bounds.
        gameplayUISafeRectDp = new RectF();

        // buildGameplayUISafeRect also sets cardFanTopYDp; findOnTableScoreTopCenters fills the
        // map that the boot button and score getters read.
        buildGameplayUISafeRect();
        findTableCenter();
        findOnTableScoreTopCenters();
        findEuchreTurnedUpCardLeft();
        findEuchreDealerChipInitialTop();
        findEuchreKittyProperties();
        findHeartsExchangeTopAndBottom();
    }

    /**
     * Left edge comes from the left player's score area, top edge from the top player's, right
     * edge from the right player's avatar, and bottom edge from the highest projected point of the
     * fanned human hand.
     */
    private void buildGameplayUISafeRect() {
        int rainbowColor;
        List<Tuple<RelativePlayerPosition, OnTableScoreKeyPoint>> keyPoints = new ArrayList<>();

        // A resource flag picks the small or large score-area corner for the left player.
        if (Resources.boolVal(R.bool.small_score_text_area)) {
            keyPoints.add(new Tuple<>(RelativePlayerPosition.Left, OnTableScoreKeyPoint.ScoreAreaTopRightSmall));
        } else {
            keyPoints.add(new Tuple<>(RelativePlayerPosition.Left, OnTableScoreKeyPoint.ScoreAreaTopRightLarge));
        }

        // The add order (Left, Top, Right) is what indices 0, 1 and 2 rely on below.
        keyPoints.add(new Tuple<>(RelativePlayerPosition.Top, OnTableScoreKeyPoint.ScoreAreaBottomLeft));
        keyPoints.add(new Tuple<>(RelativePlayerPosition.Right, OnTableScoreKeyPoint.AvatarBottomLeft));

        List<Float2> safeRectPoints = new ArrayList<>();
        for (Tuple<RelativePlayerPosition, OnTableScoreKeyPoint> keyPoint : keyPoints) {
            SceneNode scoreSceneNode = simulateOnTableScoreSceneNode(keyPoint.getItem1());

            Float2 scoreAreaPoint = screenPointDp(OnTableScoreKeyPoint.getXyz(keyPoint.getItem2()), scoreSceneNode);
            Float2 avatarTopRight = screenPointDp(OnTableScoreKeyPoint.getXyz(OnTableScoreKeyPoint.AvatarTopRight), scoreSceneNode);

            if (AndroidDebugConstants.ShowDebugUI) {
                rainbowColor = Color.RED;
                DebugOverlay.square(DebugOverlayGroup, avatarTopRight.getX(), avatarTopRight.getY(), rainbowColor);
            }

            // Only the score-area point is kept; avatarTopRight is computed just for the debug
            // marker.
            safeRectPoints.add(scoreAreaPoint);
        }

        // Left uses an X from index 0, top a Y from index 1, right an X from index 2.
        this.gameplayUISafeRectDp.left = safeRectPoints.get(0).getX();
        this.gameplayUISafeRectDp.top = safeRectPoints.get(1).getY();
        this.gameplayUISafeRectDp.right = safeRectPoints.get(2).getX();

        HandController handController = (HandController)DependencyInjector.getObjectWithGlobalId("HandController");

        int fullHandCount = handController.getCardCountInFullHand();

        // Starts at Float.MAX_VALUE so the first card always replaces it; with a full hand of 0
        // cards the loop never runs and the bottom edge stays Float.MAX_VALUE.
        float minY = Float.MAX_VALUE;

        for (int i = 0; i < fullHandCount; i++) {
            SceneNode cardSceneNode = simulateHumanCardFanSceneNode(i);

            // Projects one fixed point on each simulated card; the smallest Y over all cards
            // becomes the rect's bottom edge and cardFanTopYDp.
            Float2 screenPoint = screenPointDp(new Float3(0, 0.7f, 0), cardSceneNode);
            if (screenPoint.getY() < minY) {
                minY = screenPoint.getY();
            }

            if (AndroidDebugConstants.ShowDebugUI) {
                // The fraction i/fullHandCount stays in [0,1), giving each card its own marker
                // color; with 5 cards the fractions are 0, 0.2, 0.4, 0.6 and 0.8.
                rainbowColor = ColorUtils.rainbowColor((float)i / (float)fullHandCount);
                DebugOverlay.square(DebugOverlayGroup, screenPoint.getX(), screenPoint.getY(), rainbowColor);
            }
        }

        cardFanTopYDp = minY;
        this.gameplayUISafeRectDp.bottom = minY;

        Log.d(DebugOverlayGroup, "GameplayUISafeRect: " + this.gameplayUISafeRectDp);
        Log.d(DebugOverlayGroup, "GameplayUISafeRect.size: " + this.gameplayUISafeRectDp.width() + "x" + this.gameplayUISafeRectDp.height());

        if (AndroidDebugConstants.ShowDebugUI) {
            DebugOverlay.rect(DebugOverlayGroup, this.gameplayUISafeRectDp, Color.GREEN);

            // Two diagonals across the whole window, drawn only in the debug overlay.
            DebugOverlay.line(DebugOverlayGroup, new PointF(0, 0), new PointF(appWindow.getWidthDp(), appWindow.getHeightDp()), Color.MAGENTA);
            DebugOverlay.line(DebugOverlayGroup, new PointF(appWindow.getWidthDp(), 0), new PointF(0, appWindow.getHeightDp()), Color.MAGENTA);
        }
    }

    private void findOnTableScoreTopCenters() {
        // A new map each refresh, holding the projected AvatarTopRight point in dp for every
        // RelativePlayerPosition.
        onTableScoreTopCentersByPosition = new HashMap<>();
        for (RelativePlayerPosition position : RelativePlayerPosition.values()) {
            SceneNode scoreSceneNode = simulateOnTableScoreSceneNode(position);
            Float2 avatarTopRight = screenPointDp(OnTableScoreKeyPoint.getXyz(OnTableScoreKeyPoint.AvatarTopRight), scoreSceneNode);

            if (AndroidDebugConstants.ShowDebugUI) {
                DebugOverlay.square(DebugOverlayGroup, avatarTopRight.getX(), avatarTopRight.getY(), Color.RED);
            }

            onTableScoreTopCentersByPosition.put(position, avatarTopRight);
        }
    }

    private void findTableCenter() {
        SceneNode tableCenterNode = simulateTableBaseNode(getSimulatedScene());

        // The origin of the table base node, projected, is taken as the table center.
        Float2 center = screenPointDp(new Float3(), tableCenterNode);
        tableCenterDp = new PointF(center.getX(), center.getY());
    }

    private void findEuchreTurnedUpCardLeft() {
        SceneNode turnedUpCardSceneNode = simulateEuchreKittyTurnedUpCardSceneNode(getSimulatedScene());
        // Projects a point 0.5 units along the turned-up card's local X axis and keeps only its X;
        // it is computed for every game, but drawn only in Euchre.
        Float2 left = screenPointDp(new Float3(0.5f, 0, 0), turnedUpCardSceneNode);
        euchreTurnedUpCardLeftXDp = left.getX();

        if (AndroidDebugConstants.ShowDebugUI && AndroidUtils.isEuchre()) {
            DebugOverlay.verticalLine(DebugOverlayGroup, euchreTurnedUpCardLeftXDp, Color.GREEN);
        }
    }

    private void findEuchreDealerChipInitialTop() {
        SceneNode tableBaseNode = simulateTableBaseNode(getSimulatedScene());
        // The dealer chip point lies one chip radius (a resource fraction) along the table base's
        // local Y axis.
        Float2 top = screenPointDp(new Float3(0, Resources.floatVal(R.fraction.euchre_dealer_chip_radius), 0), tableBaseNode);

        euchreDealerChipInitialTopDp = new PointF(top.getX(), top.getY());

        if (AndroidDebugConstants.ShowDebugUI && AndroidUtils.isEuchre()) {
            DebugOverlay.square(DebugOverlayGroup, euchreDealerChipInitialTopDp.x, euchreDealerChipInitialTopDp.y, Resources.color(R.color.blue));
        }
    }

    private void findEuchreKittyProperties() {
        SceneNode cardSceneNode = simulateEuchreKittyTopCardSceneNode(getSimulatedScene());
        // Two projections of the same kitty card node: an offset point for the top center, then
        // its origin for the center.
        Float2 topCenter = screenPointDp(new Float3(0, -0.7f, 0), cardSceneNode);
        
        euchreKittyTopCardTopCenterDp = new PointF(topCenter.getX(), topCenter.getY());

        Float2 center = screenPointDp(new Float3(0, 0, 0), cardSceneNode);

        euchreKittyTopCardCenterDp = new PointF(center.getX(), center.getY());

        if (AndroidDebugConstants.ShowDebugUI && AndroidUtils.isEuchre()) {
            DebugOverlay.square(DebugOverlayGroup, euchreKittyTopCardTopCenterDp.x, euchreKittyTopCardTopCenterDp.y, Resources.color(R.color.win8_orange));
        }
    }

    private void findHeartsExchangeTopAndBottom() {
        SceneNode exchangeSlotsNode = simulateHeartsCenterExchangeSlotSceneNode(getSimulatedScene());

        float slotHeight = Resources.floatVal(R.fraction.hearts_exchange_slot_height);

        // Top and bottom are half the slot height either side of the node origin; a height of 0.2
        // projects points at Y=+0.1 and Y=-0.1.
        Float2 top = screenPointDp(new Float3(0, slotHeight / 2, 0), exchangeSlotsNode);
        Float2 bottom = screenPointDp(new Float3(0, -1 * slotHeight / 2, 0), exchangeSlotsNode);

        heartsExchangeSlotsTopYDp = top.getY();
        heartsExchangeSlotsBottomYDp = bottom.getY();

        if (AndroidDebugConstants.ShowDebugUI && AndroidUtils.isHearts()) {
            DebugOverlay.horizontalLine(DebugOverlayGroup, heartsExchangeSlotsTopYDp, Resources.color(R.color.win8_orange));
            DebugOverlay.horizontalLine(DebugOverlayGroup, heartsExchangeSlotsBottomYDp, Resources.color(R.color.purple));
        }
    }

    /**
     * The ScoreDisplayController gives px position and scale per position, and the position is
     * applied directly as a translation under the table base.
     */
    private SceneNode simulateOnTableScoreSceneNode(RelativePlayerPosition position) {
        ScoreDisplayController scoreDisplayController = (ScoreDisplayController)DependencyInjector.getObjectWithGlobalId("ScoreDisplayController");
        Float2 tablePositionPx = scoreDisplayController.positionForOnTableScoreAtPosition(appWindow, position);
        float scale = scoreDisplayController.scaleForOnTableScoreAtPosition(appWindow, position);

        Scene scene = getSimulatedScene();

        SceneNode tableCenterNode = simulateTableBaseNode(scene);

        // Three untransformed levels between the table base and the translated node keep the chain
        // depth below the table base.
        SceneNode triviaNode = tableCenterNode.createChild().createChild().createChild();

        triviaNode.translate(tablePositionPx.getX(), tablePositionPx.getY(), 0);

        SceneNode scaleNode = triviaNode.createChild();
        // X scales by the full factor while Y is divided by a fixed constant.
        scaleNode.scale(scale, scale / 2.1942856f, 1);

        SceneNode pivotNode = scaleNode.createChild();
        // A tiny Z lift on the returned pivot node.
        pivotNode.translate(0, 0, 0.00015f);

        // The transaction is committed before the node is returned for projection.
        scene.commitTransaction();

        return pivotNode;
    }

    private SceneNode simulateHeartsCenterExchangeSlotSceneNode(Scene scene) {
        // Exchange slots sit under the pivot, tilted 13 degrees in pitch and pushed 0.5 units
        // along Z.
        SceneNode pivotNode = simulatePivotNode(scene).createChild();
        pivotNode.addName("ExchangeSlots");
        pivotNode.pitch(13);

        SceneNode exchangeSlotsNode = pivotNode.createChild();
        exchangeSlotsNode.addName("CenterExchangeSlot");
        exchangeSlotsNode.translate(0, 0, 0.5f);

        return exchangeSlotsNode;
    }

    private SceneNode simulateEuchreKittyTurnedUpCardSceneNode(Scene scene) {
        SceneNode turnedUpCardNode = simulatePivotNode(scene).createChild().createChild();
        turnedUpCardNode.addName("TurnedUpCard");
        // Fixed base offsets (0, 0.06, 0.13) plus per-axis resource deltas place the turned-up
        // card.
        turnedUpCardNode.translate(
                0.0f + Resources.floatVal(R.fraction.euchre_turned_up_card_dx),
                0.06f + Resources.floatVal(R.fraction.euchre_turned_up_card_dy),
                0.13f + Resources.floatVal(R.fraction.euchre_turned_up_card_dz));
        // Pitch of 193 degrees (180 + 13) plus a 180 yaw turns the card over.
        turnedUpCardNode.pitch(180 + 13);
        turnedUpCardNode.yaw(180);

        return turnedUpCardNode;
    }

    private SceneNode simulateEuchreKittyTopCardSceneNode(Scene scene) {
        SceneNode kittyCard3SceneNode = simulatePivotNode(scene).createChild().createChild();
        kittyCard3SceneNode.addName("KittyCard3");
        // The third kitty card sits two increments past the start on Y and Z; with a start of 0.1
        // and an increment of 0.02 its Y is 0.14.
        kittyCard3SceneNode.translate(0, Resources.floatVal(R.fraction.euchre_kitty_cards_y_start) + (Resources.floatVal(R.fraction.euchre_kitty_cards_y_increment) * 2),
                Resources.floatVal(R.fraction.euchre_kitty_cards_z_start) + (Resources.floatVal(R.fraction.euchre_kitty_cards_z_increment) * 2));
        kittyCard3SceneNode.pitch(180);

        return kittyCard3SceneNode;
    }

    private SceneNode simulateHumanCardFanSceneNode(int card) {
        HandController handController = (HandController)DependencyInjector.getObjectWithGlobalId("HandController");
        int numberOfCards = handController.getCardCountInFullHand();
        float angleIncrement = handController.getCardFanAngle();
        float localAngle = angleIncrement * card;

        Scene scene = getSimulatedScene();
        SceneNode localRoot = simulatePivotNode(scene).createChild();
        localRoot.pitch(13);

        SceneNode translateNode = localRoot.createChild();
        // Moving down by 1.85 plus the fan radius and later back up by the radius after the roll
        // makes each card swing around a pivot one radius below it.
        translateNode.translate(0, -1.85f - handController.getCardFanRadius(), 0.75f);

        SceneNode rotateNode = translateNode.createChild();
        // The roll centers the fan: with 5 cards at 10 degrees, card 0 gets 20, card 2 gets 0 and
        // card 4 gets -20.
        rotateNode.roll((numberOfCards - 1) * angleIncrement / 2 - localAngle);

        SceneNode dealNode = rotateNode.createChild();
        // Each card is pushed 0.001 further along Z per index, so later cards stack on top.
        dealNode.translate(0, handController.getCardFanRadius(), card * 0.001f);

        scene.commitTransaction();

        return dealNode;
    }

    /**
     * Each call adds a new child under the scene root, moved by the window's zoom level along Z
     * and pitched by the gameplay angle.
     */
    private SceneNode simulateTableBaseNode(Scene scene) {
        SceneNode defaultPose = scene.getRootSceneNode().createChild();
        defaultPose.translate(0, 0, TableController.getZoomLevel(appWindow));
        defaultPose.pitch(TableController.GameplayAngle);

        return defaultPose;
    }

    private SceneNode simulatePivotNode(Scene scene) {
        SceneNode pivotNode = simulateTableBaseNode(scene).createChild();
        // Offsets 0.001 along Z from the table base; every kitty, exchange-slot and card-fan node
        // hangs from this.
        pivotNode.translate(0, 0, 0.001f);

        return pivotNode;
    }

    private Scene getSimulatedScene() {
        // Each simulation gets its own Scene, so nodes from one projection never affect another.
        Scene scene = new Scene();
        scene.startTransaction();

        return scene;
    }

    private Float2 screenPointDp(Float3 modelCoordinate, SceneNode absolutePositionSceneNode) {
        // Reads safeArea's insets, so a safe area must have been delivered through
        // onSafeAreaChanged before any projection runs.
        return objectSpaceMapper.screenPointDp(modelCoordinate, absolutePositionSceneNode.getModelViewMatrix(), appWindow.getSizePx(), safeArea.getInsetsPx());
    }

    public Float2 getOnTableScoreTopCenterDp(RelativePlayerPosition position) {
        // Returns null for a position not in the map; the map itself is null before the first
        // refresh.
        return onTableScoreTopCentersByPosition.get(position);
    }

    public void setObjectSpaceMapper(ObjectSpaceMapper objectSpaceMapper) {
        this.objectSpaceMapper = objectSpaceMapper;
    }

    public void setAppWindow(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    public RectF getGameplayUISafeRectDp() {
        return gameplayUISafeRectDp;
    }

    public PointF getTableCenterDp() {
        return tableCenterDp;
    }

    public float getCardFanTopYDp() {
        return cardFanTopYDp;
    }

    public PointF getEuchreKittyTopCardCenterDp() {
        return euchreKittyTopCardCenterDp;
    }

    public PointF getEuchreKittyTopCardTopCenterDp() {
        return euchreKittyTopCardTopCenterDp;
    }

    public float getEuchreTurnedUpCardLeftXDp() {
        return euchreTurnedUpCardLeftXDp;
    }

    public PointF getEuchreDealerChipInitialTopDp() {
        return euchreDealerChipInitialTopDp;
    }

    public float getHeartsExchangeSlotsTopYDp() {
        return heartsExchangeSlotsTopYDp;
    }

    public float getHeartsExchangeSlotsBottomYDp() {
        return heartsExchangeSlotsBottomYDp;
    }

    /**
     * Also used as the log tag in buildGameplayUISafeRect.
     */
    private static final String DebugOverlayGroup = "ObjectSpaceHelper";

    private AppWindow appWindow;
    private ObjectSpaceMapper objectSpaceMapper;
    private SafeArea safeArea;

    /**
     * All cached results below are in dp and are replaced on each refresh.
     */
    private RectF gameplayUISafeRectDp;
    private Map<RelativePlayerPosition, Float2> onTableScoreTopCentersByPosition;
    private PointF tableCenterDp;
    private float cardFanTopYDp;
    private PointF euchreKittyTopCardCenterDp;
    private PointF euchreKittyTopCardTopCenterDp;
    private float euchreTurnedUpCardLeftXDp;
    private PointF euchreDealerChipInitialTopDp;
    private float heartsExchangeSlotsTopYDp;
    private float heartsExchangeSlotsBottomYDp;
}
