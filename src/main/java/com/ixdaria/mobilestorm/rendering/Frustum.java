/*
 * Holds the four near-plane edges of a perspective frustum, filled in by Viewport.buildFrustum.
 */
package com.ixdaria.mobilestorm.rendering;

public class Frustum {
    public float left;
    public float right;
    public float bottom;
    public float top;
}
