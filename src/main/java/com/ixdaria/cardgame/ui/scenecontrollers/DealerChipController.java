/*
 * Places and moves the dealer chip, a 3D marker that shows which player deals.
 * initializeSceneGraph builds the chip under the "pivotNode" node and names its root "DealerChip".
 * moveDealerChipToPositionOfDealer and onAppWindowChanged both look that name up, so the scene
 * graph must be set up before either is called. moveDealerChipToPositionOfDealer remembers the
 * hand it was given. A later window change can then put the chip back beside the same dealer under
 * the new layout, without animating it.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.android.AppWindow;
import com.ixdaria.android.AppWindowChangeObserver;
import com.ixdaria.android.Resources;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.util.wavefront.Model;
import com.ixdaria.mobilestorm.util.wavefront.ModelLoader;
import com.janoside.util.Tuple;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DealerChipController<CardGameType extends CardGame<?,?>>extends CardGameSceneController<CardGameType> implements AppWindowChangeObserver {

    private final static Logger logger = LoggerFactory.getLogger("DealerChipController");

    private ModelLoader modelLoader;
    private AppWindow appWindow;

    /**
     * The hand from the most recent move. It stays null until the first move, and while it is null
     * window changes leave the chip alone.
     */
    private CardGameHand latestHand;

    /**
     * Asks the injector for a ModelLoader and for the "AppWindow" object, which goes into the
     * appWindow field. Both must arrive before initializeSceneGraph and the position lookups use
     * them.
     */
    public DealerChipController() {

        DependencyInjector.registerObject(this, "DealerChipController");
        DependencyInjector.registerObjectInList(this, "AppWindowChangeObservers");
        DependencyInjector.requestInjection(this, ModelLoader.class);
        DependencyInjector.requestInjection(this, "AppWindow", "appWindow");
    }

    @Override
    public void onAppWindowChanged(AppWindow appWindow) {

        // Before any hand has been dealt there is no dealer to follow, so the chip keeps its
        // initial place.
        if (latestHand != null) {
            Tuple<Float, Float> pos = getDealerChipPosition(this.appWindow, latestHand);

            SceneNode dealerChipNode = scene.getSceneNodeByName("DealerChip");
            dealerChipNode.setxPos(pos.getItem1());
            dealerChipNode.setyPos(pos.getItem2());
        }
    }

    @Override
    public void initializeSceneGraph() {

        SceneNode pivotNode = scene.getSceneNodeByName("pivotNode");
        Model dealerChipModel = modelLoader.load("libCardGameUI/models/dealer_chip_triangle_faces.obj");

        // The pitch sits on the root node and the scale on the child, so the xPos and yPos
        // animations on the root leave both of them untouched.
        SceneNode chipRootNode = pivotNode.createChild();
        SceneNode chipNode = chipRootNode.createChild();

        chipRootNode.addName("DealerChip");

        chipRootNode.pitch(90.0f);

        float chipRadius = Resources.floatVal(R.fraction.euchre_dealer_chip_radius);
        float chipHeight = Resources.floatVal(R.fraction.euchre_dealer_chip_height);

        chipNode.addSceneObject(dealerChipModel);
        chipNode.scale(chipRadius, chipHeight, chipRadius);
    }

    /**
     * Animates xPos and yPos side by side, both with the same 0.5 argument. The returned set
     * groups the two animations so the caller can wait on them as one.
     */
    public Finishable moveDealerChipToPositionOfDealer(CardGameHand hand) {

        this.latestHand = hand;

        FinishableSet groupedFinishable = new FinishableSet();
        groupedFinishable.setName("DealerChipController.moveDealerChipToPositionOfDealer");

        Tuple<Float, Float> dealerChipPos = getDealerChipPosition(appWindow, hand);

        final SceneNode dealerChipNode = scene.getSceneNodeByName("DealerChip");
        groupedFinishable.add(
                dealerChipNode.animate("xPos", dealerChipPos.getItem1(), 0.5f));
        groupedFinishable.add(
                dealerChipNode.animate("yPos", dealerChipPos.getItem2(), 0.5f));

        return groupedFinishable;
    }

    /**
     * Looks up a fixed offset from where the dealer sits relative to the local player, with one
     * table for portrait and one for everything else. On non-tablets the Left and Right offsets
     * move 0.45 further out: a phone in landscape with the dealer on the Left gets (-2.6 - 0.45,
     * -1.25) = (-3.05, -1.25).
     */
    private Tuple<Float, Float> getDealerChipPosition(AppWindow appWindow, CardGameHand hand) {
        RelativePlayerPosition dealerPosition = hand.getDealer().getPositionRelativeToPlayer(localPlayer);

        float landscapeCenterAdjust = appWindow.isTablet() ? 0.0f : 0.45f;

        Float x = 0.0f;
        Float y = 0.0f;

        if (appWindow.isPortrait()) {
            switch (dealerPosition) {
                case Left:
                    return new Tuple<>(-2.5f - landscapeCenterAdjust,-1.0f);
                case Right:
                    return new Tuple<>(2.35f + landscapeCenterAdjust, 1.2f);
                case Top:
                    return new Tuple<>(-2.85f, 1.9f);
                case Bottom:
                    return new Tuple<>(2.9f, -1.05f);
            }
        }

        switch (dealerPosition) {
            case Left:
                return new Tuple<>(-2.6f - landscapeCenterAdjust,-1.25f);
            case Right:
                return new Tuple<>(2.35f + landscapeCenterAdjust, 1.3f);
            case Top:
                // On non-tablets with a UI scale above 1 the chip sits slightly lower.
                if (!this.appWindow.isTablet() && this.appWindow.getUiScale() > 1.0f) {
                    return new Tuple<>(-3.0f, 1.7f);
                } else {
                    return new Tuple<>(-3.0f, 1.9f);
                }

            case Bottom:
                return new Tuple<>(3.0f, -1.05f);
        }

        // Reached only if the dealer position matches no case in either table, which puts the chip
        // at the origin (0, 0).
        return new Tuple<>(x, y);
    }

    public void setModelLoader(ModelLoader modelLoader) {
        this.modelLoader = modelLoader;
    }

    @Override
    public void setAppWindow(AppWindow appWindow) {
        this.appWindow = appWindow;
    }
}
