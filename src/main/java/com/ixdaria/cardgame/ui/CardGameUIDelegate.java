/*
 * Generic over a CardGame subtype, it supplies the table-centre overlay scene object and that
 * overlay's vertical offset and scale.
 */
package com.ixdaria.cardgame.ui;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;

public interface CardGameUIDelegate<CardGameType extends CardGame> {
    public SceneObject getTableCenterDesignOverlay();

    public float getTableCenterDesignOffsetY();

    public float getTableCenterDesignScale();
}
