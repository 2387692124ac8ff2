/*
 * Chooses between redrawing every frame and redrawing only on request.
 */
package com.ixdaria.mobilestorm;

public enum RenderMode {
    CONTINUOUS,
    ON_DEMAND
}
