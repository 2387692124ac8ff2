package com.ixdaria.cardgame.ui.input;

import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventHandler;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.List;

/**
 * The one card-playing entry in the surface's "TouchEventHandlers": it hands every touch event to
 * each handler of the "CardPlayingTouchEventHandlers" list, in list order. The list is held, not
 * copied, so a handler the options screen swaps in (single or double tap) gets the next event.
 * Like the surface, every handler sees every event; the event counts as used when any of them
 * used it.
 */
public class PrimaryCardPlayingTouchEventHandler implements TouchEventHandler {

    private List<TouchEventHandler> cardPlayingTouchEventHandlers;

    public PrimaryCardPlayingTouchEventHandler() {
        this.cardPlayingTouchEventHandlers = new ArrayList<>();

        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "CardPlayingTouchEventHandlers", "cardPlayingTouchEventHandlers");
    }

    @Override
    public boolean onTouchEvent(TouchEvent touchEvent) {
        List<TouchEventHandler> handlers = this.cardPlayingTouchEventHandlers;
        if (handlers == null) {
            return false;
        }

        boolean eventConsumed = false;

        // A snapshot, so a handler that changes the list while handling does not break the loop.
        for (TouchEventHandler handler : new ArrayList<>(handlers)) {
            if (handler != null && handler.onTouchEvent(touchEvent)) {
                eventConsumed = true;
            }
        }

        return eventConsumed;
    }

    public List<TouchEventHandler> getCardPlayingTouchEventHandlers() {
        return cardPlayingTouchEventHandlers;
    }

    public void setCardPlayingTouchEventHandlers(List<TouchEventHandler> cardPlayingTouchEventHandlers) {
        this.cardPlayingTouchEventHandlers = cardPlayingTouchEventHandlers;
    }
}
