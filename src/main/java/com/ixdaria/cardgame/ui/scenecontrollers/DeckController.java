/*
 * Base class for controllers that build and place card nodes in the scene graph. Subclasses supply
 * the dealing and saved-game logic. They can call createCardNode to make a textured card under
 * "HandBase", and use the trick helpers to get the offset and roll angle for a card played from
 * each side.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.Resources;
import com.ixdaria.android.audio.SoundEffect;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.util.Texture;

public abstract class DeckController<CardGameType extends CardGame<?,?>>extends CardGameSceneController<CardGameType> {

    // Abstract functions
    public abstract Finishable dealCards(CardGameType cardGame);
    public abstract void continueSavedGame(CardGameType cardGame);

    /**
     * Loaded the first time createCardNode runs, then shared by every card node created after
     * that.
     */
    protected Texture cardBackTexture;

    protected SoundEffect shuffleSound;
    protected SoundEffect playCardSound;

    public DeckController() {
        DependencyInjector.registerObject(this, "DeckController");

        shuffleSound = new SoundEffect(R.raw.shuffle);
        playCardSound = new SoundEffect(R.raw.play_card);
    }

    /**
     * Along with trickCardYPos, places a played card one unit toward its player's side: Right
     * gives x = 1, Top gives y = 1, and any other position adds 0 on that axis.
     */
    protected float trickCardXPos(RelativePlayerPosition position) {
        switch (position) {
            case Right:
                return 1.0f;
            case Left:
                return -1.0f;
            default:
                return 0.0f;
        }
    }

    protected float trickCardYPos(RelativePlayerPosition position) {
        switch (position) {
            case Top:
                return 1.0f;
            case Bottom:
                return -1.0f;
            default:
                return 0.0f;
        }
    }

    /**
     * The angle steps by 90 degrees for each side. Top uses 360, which is the same as 0 after a
     * full turn.
     */
    protected float trickCardRollAngle(RelativePlayerPosition position) {
        switch (position) {
            case Top:
                return 360;
            case Right:
                return 270;
            case Bottom:
                return 180;
            case Left:
                return 90;
            default:
                return 0.0f;
        }
    }

    public SceneNode createCardNode(Card card, int cardIndex, RelativePlayerPosition destinationRelPosition) {

        SceneNode handBase = scene.getSceneNodeByName("HandBase");

        if (cardBackTexture == null) {
            cardBackTexture = this.cardTextureManager.getCardBackTexture();
        }

        Texture cardFaceTexture = this.cardTextureManager.getCardFaceTexture(card);

        GraphicsCard gc = new GraphicsCard(card, cardFaceTexture, cardBackTexture);
        gc.addToGroup("AllGraphicsCards");

        // The depth 0.51 + cardIndex * 0.001 stacks each card just above the one before it. Card 0
        // sits at 0.51 and card 19 at 0.529.
        SceneNode cardNode = handBase.createChild();
        cardNode.pitch(180.0f);
        cardNode.addSceneObject(gc);

        // In Euchre, cards past index 19 are offset and stacked with the kitty z increment.
        if (AndroidUtils.isEuchre()) {
            // Index 20 and above get a 0.05 lift in y and a depth of 0.51 plus the kitty increment
            // times (cardIndex - 19). Card 20 sits one increment above 0.51.
            if (cardIndex > 19) {
                cardNode.translate(0.0f, 0.05f, Resources.floatVal(R.fraction.euchre_kitty_cards_z_increment) * (cardIndex - 19) + 0.51f);
            } else {
                cardNode.translate(0.0f, 0.0f, cardIndex * 0.001f + 0.51f);
            }
        }
        else {
            cardNode.translate(0.0f, 0.0f, cardIndex * 0.001f + 0.51f);
        }

        cardNode.addName(String.format("cardNode%s", card));

        // Move the card to the location where the relative position indicates that it should actually be.
        if (destinationRelPosition == RelativePlayerPosition.Left) {

            cardNode.translate(-6.25f, 0.0f, 0.0f);

        } else if (destinationRelPosition == RelativePlayerPosition.Top) {

            cardNode.translate(0.0f, 7.0f, 0.0f);

        } else if (destinationRelPosition == RelativePlayerPosition.Right) {

            cardNode.translate(6.25f, 0.0f, 0.0f);

        } else if (destinationRelPosition == RelativePlayerPosition.Bottom) {

            cardNode.translate(0.0f, -6.0f, 0.0f);
        }

        return cardNode;
    }
}
