package com.ixdaria.cardgame.ui.reveal.particles;

/**
 * Anchor points for a {@link RevealParticleEffect}.
 */
public enum RevealParticleAnchor {
    /**
     * Centered on the reveal's focal point.
     */
    FocalPoint,

    /**
     * Anchored to the start of the reveal's text.
     */
    TextStart
}
