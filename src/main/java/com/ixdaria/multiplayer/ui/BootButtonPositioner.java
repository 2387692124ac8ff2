/*
 * Gives the top-center pixel point of the boot button for a seat relative to the local player.
 */
package com.ixdaria.multiplayer.ui;

import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.mobilestorm.util.Float2;

public interface BootButtonPositioner {

    Float2 getBootButtonTopCenterPx(RelativePlayerPosition position);
}
