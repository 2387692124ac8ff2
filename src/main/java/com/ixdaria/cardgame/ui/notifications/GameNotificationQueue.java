package com.ixdaria.cardgame.ui.notifications;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the game's notifications, in the order they are posted, for the
 * GameNotificationProcessor to show one at a time. The game posts on whatever thread plays (an AI
 * may play on its own thread) and the processor takes entries on the main thread, so adding and
 * taking are synchronized.
 * <br>
 * A new queue is registered as "GameNotificationQueue" for every game. A queue that has been
 * registered stops observing once another queue replaces it, so the notifications of a game go
 * only to the queue of that game's setup.
 */
public class GameNotificationQueue {

    private static final Logger logger = LoggerFactory.getLogger("GameNotificationQueue");

    /**
     * The notifications with a handler in the GameNotificationProcessor.
     */
    public static final List<String> QueuedNotificationNames = Collections.unmodifiableList(Arrays.asList(
            "GameDidStartNotification",
            "GameDidEndNotification",
            "SelectInitialDealerDidStartNotification",
            "SelectInitialDealerDidEndNotification",
            "PlayerTurnDidStartNotification",
            "PlayerTurnDidEndNotification",
            "HandDidStartNotification",
            "HandDidEndNotification",
            "DealDidStartNotification",
            "DealDidEndNotification",
            "TrickDidStartNotification",
            "TrickDidEndNotification",
            "PlayerDidReceiveActionRequestNotification",
            "PlayerDidTakeActionNotification",
            "SavedGameDidContinueNotification"));

    private final LinkedList<GameNotificationQueueEntry> entries = new LinkedList<>();

    private NotificationCenter notificationCenter;
    private boolean observing;
    private boolean registered;
    private boolean replaced;

    public GameNotificationQueue() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // Tells this queue when it is registered and when another queue takes its place.
        DependencyInjector.requestInjection(this, "GameNotificationQueue", "registeredGameNotificationQueue");
    }

    /**
     * Called by the notification center for each observed game notification, on the posting
     * thread.
     */
    public void enqueueNotification(Notification notification) {
        GameNotificationQueueEntry entry = new GameNotificationQueueEntry(notification);

        synchronized (entries) {
            entries.addLast(entry);
        }

        logger.trace("Queued: {}", notification.getName());
    }

    /**
     * Takes the oldest entry, or returns null when the queue is empty.
     */
    public GameNotificationQueueEntry getNextEntry() {
        synchronized (entries) {
            return entries.pollFirst();
        }
    }

    public int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Drops every entry not yet taken.
     */
    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    /**
     * Stops observing; later notifications are not queued.
     */
    public synchronized void stopObserving() {
        if (observing && notificationCenter != null) {
            notificationCenter.removeObserver(this);
        }

        observing = false;
    }

    /**
     * The waiting notification names, oldest first (shown in the processor's crash log).
     */
    @Override
    public String toString() {
        List<GameNotificationQueueEntry> snapshot;
        synchronized (entries) {
            snapshot = new ArrayList<>(entries);
        }

        return String.format("GameNotificationQueue%s", snapshot);
    }

    private synchronized void startObserving() {
        if (observing || replaced || notificationCenter == null) {
            return;
        }

        for (String name : QueuedNotificationNames) {
            notificationCenter.addObserver(this, "enqueueNotification", name);
        }

        observing = true;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Dependency Injection Set Methods
    //
    //////////////////////////////////////////////////////////////////////////////

    public synchronized void setNotificationCenter(NotificationCenter notificationCenter) {
        if (this.notificationCenter == notificationCenter) {
            return;
        }

        stopObserving();

        this.notificationCenter = notificationCenter;

        startObserving();
    }

    /**
     * Gets the queue registered as "GameNotificationQueue": first the previous one (while this is
     * being built), then this one, then the one that replaces it.
     */
    public synchronized void setRegisteredGameNotificationQueue(GameNotificationQueue queue) {
        if (queue == this) {
            registered = true;
        } else if (registered) {
            replaced = true;
            stopObserving();

            logger.debug("Replaced with {} entries left", size());
        }
    }

    /**
     * One queued notification.
     */
    public static class GameNotificationQueueEntry {
        private final Notification notification;
        private final long enqueuedTimestamp;

        public GameNotificationQueueEntry(Notification notification) {
            this.notification = notification;
            // Epoch milliseconds when it was queued.
            this.enqueuedTimestamp = System.currentTimeMillis();
        }

        public Notification getNotification() {
            return notification;
        }

        public long getEnqueuedTimestamp() {
            return enqueuedTimestamp;
        }

        @Override
        public String toString() {
            return String.format("%s %s", (notification != null ? notification.getName() : null), enqueuedTimestamp);
        }
    }
}
