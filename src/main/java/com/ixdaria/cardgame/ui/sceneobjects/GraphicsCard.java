package com.ixdaria.cardgame.ui.sceneobjects;

import com.ixdaria.cardgame.Card;
import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;

/**
 * A card quad, 1.0 wide by 1.4 high by default, with flags that change how it renders.
 */
public class GraphicsCard extends TexturedQuad {

  public static final float DefaultWidth = 1.0f;
  public static final float DefaultHeight = 1.400f;

  // Underlying card
  private Card card;

  // True if card has been played
  private boolean played;

  // True if card is raised
  private boolean raised;

  // True if this is the last card
  private boolean lastCard;

  public GraphicsCard(Card card, Texture frontTexture, Texture backTexture) {
    this.card = card;
    setFrontTexture(frontTexture);
    setBackTexture(backTexture);

    setWidth(DefaultWidth);
    setHeight(DefaultHeight);

    this.played = false;
    this.raised = false;
    this.lastCard = false;
  }

  @Override
  public void render(MatrixStack matrixStack) {
    // Played, raised and last cards are rendered with the alpha test turned on;
    // the previous alpha test setting is restored afterwards
    boolean previousAlphaTestAlwaysOn = isAlphaTestOn();
    boolean alwaysOn = (played || raised || lastCard);

    if (alwaysOn) {
      setAlphaTestOnWithoutRender(true);
    }

    super.render(matrixStack);

    setAlphaTestOnWithoutRender(previousAlphaTestAlwaysOn);
  }

  public Card getCard() {
    return card;
  }

  public boolean isPlayed() {
    return played;
  }

  public void setPlayed(boolean played) {
    this.played = played;
    // Each flag setter asks for a redraw, because the flags decide whether render turns the alpha
    // test on.
    setNeedsToBeRendered();
  }

  public boolean isRaised() {
    return raised;
  }

  public void setRaised(boolean raised) {
    this.raised = raised;
    setNeedsToBeRendered();
  }

  public boolean isLastCard() {
    return lastCard;
  }

  public void setLastCard(boolean lastCard) {
    this.lastCard = lastCard;
    setNeedsToBeRendered();
  }

  @Override
  public String toString() {
    return "GraphicsCard-" + card;
  }
}
