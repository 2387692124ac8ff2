/*
 * Clears a finished trick off the table. When a trick is won, each card in the "TrickPlayedCards"
 * group is animated toward the winner's side of the screen. It is moved into the
 * "OldTrickPlayedCards" group at the same time. When every one of those animations has finished,
 * the old cards' nodes are detached from the scene graph in a scene transaction. The caller gets
 * back a FinishableSet that holds a timed wait only when the hand is over.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrickController<CardGameType extends CardGame<?, ?>> extends CardGameSceneController<CardGameType> {

  private static final Logger logger = LoggerFactory.getLogger("TrickController");

  public TrickController() {
    DependencyInjector.registerObject(this, "TrickController");
  }

  /**
   * The returned set does not contain the card animations; those are tracked in a separate set
   * used only to trigger hideTrickPlayedCards. When the hand is not over, the returned set is
   * empty.
   */
  public Finishable giveTricksToTrickWinner(Player trickWinner, CardGameHand hand, boolean tablePreTransform) {
    RelativePlayerPosition trickWinnerDirection = trickWinner.getPositionRelativeToPlayer(localPlayer);
    float x = 0.0f;
    float y = 0.0f;
    // The offset is taken relative to the local player, so a winner sitting opposite sends the
    // cards to y = 5 and one on the right to x = 8. Only one axis moves, and any other direction
    // leaves both at 0.
    switch (trickWinnerDirection) {
      case Top:
        y = 5.0f;
        break;
      case Bottom:
        y = -5.0f;
        break;
      case Left:
        x = -8.0f;
        break;
      case Right:
        x = 8.0f;
        break;
    }

    FinishableSet finishables = new FinishableSet();
    finishables.setName("TrickController.giveTricksToTrickWinner");

    FinishableSet trickHideFinishables = new FinishableSet();
    trickHideFinishables.setName("TrickController.giveTricksToTrickWinner.trickHideFinishableSet");

    float duration;
    float waitTime;
    // The pre-transform case runs faster: 0.125 + 0.05 = 0.175 in total, against 0.25 + 0.5 = 0.75
    // otherwise.
    if (tablePreTransform) {
      duration = 0.125f;
      waitTime = 0.05f;
    }
    else {
      duration = 0.25f;
      waitTime = 0.5f;
    }

    // This timed wait lasts as long as one card's delay plus its animation, so waiting on the
    // returned set covers the cards' move.
    if (hand.handOver()) {
      Finishable f = AndroidTimedFinishable.withTime(duration + waitTime);
      finishables.add(f);
    }

    for (SceneObject sceneObject : scene.getSceneObjectGroupByName("TrickPlayedCards")) {
      GraphicsCard graphicsCard = (GraphicsCard) sceneObject;

      SceneNode cardNode = graphicsCard.getSceneNode();
      // Each card gets three animations with the same duration and delay, so x, y and the roll
      // back to 0 all start and end together.
      List<Animation> submittedAnimations = scene.submitAnimations(Arrays.asList(
              new EndPropertyAnimationDesc(cardNode, "xPos", x, duration, waitTime),
              new EndPropertyAnimationDesc(cardNode, "yPos", y, duration, waitTime),
              new EndPropertyAnimationDesc(cardNode, "rollAngle", 0.0f, duration, waitTime)));

      for (Animation animation : submittedAnimations) {
        trickHideFinishables.add(animation);
      }

      // Regrouping marks this card as belonging to a finished trick, so a new trick can fill
      // "TrickPlayedCards" while these cards are still moving.
      graphicsCard.addToGroup("OldTrickPlayedCards");
      graphicsCard.removeFromGroup("TrickPlayedCards");
    }

    // The cleanup runs inside a scene transaction so the detaching happens as one change to the
    // scene.
    trickHideFinishables.afterFinished(() -> {
      scene.runInTransaction(() -> {
        hideTrickPlayedCards();
      });
    });

    return finishables;
  }

  /**
   * This acts on every card in "OldTrickPlayedCards", not just the last trick's cards. Each card's
   * node is detached from its parent, and the card is then taken off that node.
   */
  private void hideTrickPlayedCards() {
    for (SceneObject sceneObject : scene.getSceneObjectGroupByName("OldTrickPlayedCards")) {
      GraphicsCard card = (GraphicsCard) sceneObject;
      SceneNode cardNode = card.getSceneNode();

      cardNode.getParent().detach(cardNode);
      cardNode.removeSceneObject(card);
    }

    logger.debug("Node count {}", scene.getSceneNodeCount());
  }
}
