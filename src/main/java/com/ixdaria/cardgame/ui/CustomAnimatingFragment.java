package com.ixdaria.cardgame.ui;

/**
 * Implementers run their own enter and exit animations.
 */
public interface CustomAnimatingFragment {
    //Runnable passed to animateOut should be called when the animation has completed
    public void animateIn();
    public void animateOut(Runnable runnable);
}
