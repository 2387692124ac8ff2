package com.ixdaria.android.view;

// Supplies the container that gameplay content is placed in.
public interface GameplayViewProvider {
	/**
	 * The container returned here is the one gameplay content is placed into.
	 */
	PriorityContainerLayout getGameplayContentContainer();
}
