/*
 * Takes game notifications one at a time from the injected queue on the main looper thread and
 * dispatches each to the handler registered under its name, letting the AI personality processor
 * see it first in single-player games. Handlers finish asynchronously by calling
 * finishedHandlingCurrentNotification, which returns the processor to idle, runs any action stored
 * by deferUntilIdle and posts the next queue pass. Separately, run reposts itself after a 0.25
 * delay while running, so the queue is also polled on a timer. The activelyProcessing flag,
 * currentEntry and the pending idle action are shared state guarded by one reentrant lock, and
 * nothing is consumed until start is called.
 */
package com.ixdaria.cardgame.ui.notifications;

import android.os.Looper;

import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.DebugHud;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityNotificationProcessor;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.json.JsonArchiver;
import com.ixdaria.notification.Notification;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.janoside.exception.ExceptionHandler;
import com.janoside.exception.ExceptionHandlerAware;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameNotificationProcessor implements Runnable, ExceptionHandlerAware {

    private static final Logger logger = LoggerFactory.getLogger("GameNotificationProcessor");

    /**
     * Keyed by the name each handler reports, so adding a second handler with the same name
     * replaces the first; a notification whose name has no entry fails in handleNotification with
     * a NullPointerException wrapped in a RuntimeException.
     */
    private Map<String, GameNotificationHandler> handlersByNotificationName = new HashMap<>();
    /**
     * Holds at most the 20 latest finished notifications, oldest first; it is only read when
     * building the Crashlytics diagnostic log.
     */
    private List<HandledNotification> recentlyHandledNotifications = new LinkedList<>();
    /**
     * A single slot: a second deferUntilIdle call during the same notification overwrites the
     * first action.
     */
    private Runnable pendingIdleAction;

    private ExceptionHandler exceptionHandler;
    private AppConfig appConfig;
    private GameNotificationQueue gameNotificationQueue;
    /**
     * Non-null only from the moment consumeQueue takes an entry until the finish callback or a
     * dispatch failure clears it.
     */
    private GameNotificationQueue.GameNotificationQueueEntry currentEntry;
    private AIPersonalityNotificationProcessor<?> aiPersonalityNotificationProcessor;
    private CardGame<?, ?> game;
    private ReentrantLock queueProcessingLock;
    private boolean running;
    private boolean activelyProcessing;

    public GameNotificationProcessor() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "GameNotificationQueue", "gameNotificationQueue");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "AIPersonalityNotificationProcessor", "aiPersonalityNotificationProcessor");
        DependencyInjector.requestInjection(this, "Game", "game");

        // Relies on the AppConfig injection requested above having already filled appConfig; with
        // the default true, a finish-callback mismatch is rethrown rather than only reported.
        appConfig.registerDefaultValue("CrashOnNotificationHandlingFinishedError", true);

        this.queueProcessingLock = new ReentrantLock();
        this.running = false;
        this.activelyProcessing = false;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Public Methods
    //
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void run() {
        // Once pause clears running, this timer loop stops reposting itself; start posts it again.
        if (running) {
            try {
                consumeQueue();
            } finally {
                // Reposting in finally keeps the polling loop alive when consumeQueue throws,
                // though the exception still leaves run.
                AndroidUtils.runOnMainLooperAfterDelay(this, 0.25f);
            }
        }
    }

    public void addHandler(GameNotificationHandler handler) {
        handlersByNotificationName.put(handler.getHandledNotificationName(), handler);
    }

    public void start() {
        // Keeps repeated start calls from posting more than one polling loop while already
        // running.
        if (running) {
            return;
        }

        running = true;

        AndroidUtils.runOnMainLooper(this);
    }

    public void pause() {
        // There may be some nuance here, involving analysis of a currently-handling notification, but for now,
        // we'll just let that one finish.
        running = false;
    }

    /**
     * Called by the active handler when its work completes; it checks that a notification is
     * actually being handled and that the handler's name matches it, then resets to idle and kicks
     * off the next pass.
     */
    public void finishedHandlingCurrentNotification(GameNotificationHandler<?> handler) {
        // Copied out so the deferred action can be posted after the lock is released.
        Runnable pendingIdleAction = null;

        queueProcessingLock.lock();
        try {
            logger.trace("Processing finished: {}",
                    (this.currentEntry != null ? this.currentEntry.getNotification().getName() : "(unknown notification)"));

            recentlyHandledNotifications.add(new HandledNotification(handler.getHandledNotificationName()));
            // Drops from the front, so with 20 entries already stored the 21st add removes the
            // oldest.
            while (recentlyHandledNotifications.size() > 20) {
                recentlyHandledNotifications.remove(0);
            }

            try {
                // Finishing while idle means a stray or duplicate callback, so the recent names,
                // the queue and a JSON snapshot of the game are logged to Crashlytics before
                // failing.
                if (!activelyProcessing) {
                    Object gameObject = DependencyInjector.getObjectWithGlobalId("Game");
                    String gameJson = null;
                    if (gameObject != null) {
                        JsonArchiver archiver = new JsonArchiver();
                        archiver.encodeRootObject(gameObject);

                        gameJson = archiver.toString();
                    }

                    if (AndroidUtils.isCrashlyticsActive()) {
                        FirebaseCrashlytics.getInstance().log(String.format("GameNotificationProcessorNotActivelyProcessingError recent: %s\nqueue: %s\ngame json: %s",
                                recentlyHandledNotifications, gameNotificationQueue, gameJson));
                    }

                    throw new RuntimeException("Notification handling finished when notification handler is not actively processing.");
                }

                // currentEntry is non-null here because consumeQueue always sets it before setting
                // activelyProcessing.
                if (!currentEntry.getNotification().getName().equals(handler.getHandledNotificationName())) {
                    throw new RuntimeException("Notification handler finished for " + handler.getHandledNotificationName() + " but current entry is " + currentEntry.getNotification().getName());
                }
            } catch (RuntimeException e) {
                // When rethrown, the reset below is skipped: activelyProcessing and currentEntry
                // keep their values and the pending idle action is not run; when only reported,
                // finishing carries on normally.
                if (appConfig.getBoolean("CrashOnNotificationHandlingFinishedError")) {
                    throw e;
                } else {
                    exceptionHandler.handleException(e);
                }
            }

            if (AndroidDebugConstants.ShowDebugHud && DebugHud.ShowGameNotificationTiming) {
                if (currentEntry != null) {
                    DebugHud.lapEnd(getLapName(currentEntry.getNotification()), "GameNotifications");
                }
            }

            // Returning to idle under the lock is what lets the next consumeQueue pass take a new
            // entry.
            activelyProcessing = false;
            this.currentEntry = null;
            pendingIdleAction = this.pendingIdleAction;
            this.pendingIdleAction = null;
        } finally {
            queueProcessingLock.unlock();
        }

        // Posted before the consume pass, so the main looper runs the deferred action before the
        // next notification is taken.
        if (pendingIdleAction != null) {
            AndroidUtils.runOnMainLooper(pendingIdleAction);
        }

        if (running) {
            // Posts an immediate pass instead of waiting for the timer; running is checked again
            // because pause may be called before the posted pass runs.
            AndroidUtils.runOnMainLooper(() -> {
                if (running) {
                    consumeQueue();
                }
            });
        }
    }

    /**
     * Returns true and stores the action while a notification is being handled; returns false and
     * stores nothing when idle, so the caller must run the action itself.
     */
    public boolean deferUntilIdle(Runnable action) {
        boolean retVal = true;

        queueProcessingLock.lock();
        try {
            if (!activelyProcessing) {
                retVal = false;
            } else {
                pendingIdleAction = action;
            }
        } finally {
            queueProcessingLock.unlock();
        }

        return retVal;
    }


    //////////////////////////////////////////////////////////////////////////////
    //
    // Private Methods
    //
    //////////////////////////////////////////////////////////////////////////////

    private void consumeQueue() {
        // Handlers touch the scene and rely on one-at-a-time dispatch, so only the main looper
        // thread may take entries.
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            // This method MUST be only ever called from the main Looper thread.
            throw new RuntimeException("Attempt to consume GameNotificationQueue from non-main thread.");
        }

        // Only proceed if game notification handling is in "idle" state.
        queueProcessingLock.lock();
        try {
            // Makes overlapping timer and finish-triggered passes harmless: while a notification
            // is in flight, both return without taking another.
            if (activelyProcessing) {
                return;
            }

            if (gameNotificationQueue != null) {
                // Takes one entry per pass; the next is taken only after the finish callback or
                // the next timer tick.
                currentEntry = gameNotificationQueue.getNextEntry();
                if (currentEntry != null) {
                    logger.trace("Processing started:  {}", currentEntry.getNotification().getName());

                    // Set before dispatch because a handler may call
                    // finishedHandlingCurrentNotification before handle returns; the reentrant
                    // lock lets that nested call in on the same thread, and the flag must already
                    // be true or it would be treated as a stray finish.
                    activelyProcessing = true;
                    try {
                        handleNotification(currentEntry.getNotification());
                    } catch (RuntimeException e) {
                        // Resets to idle so the queue does not stall; the failed entry has already
                        // been taken from the queue and is dropped.
                        activelyProcessing = false;
                        currentEntry = null;
                        throw e;
                    }
                }
            }
        } finally {
            queueProcessingLock.unlock();
        }
    }

    private void handleNotification(Notification notification) {
        if (AndroidDebugConstants.ShowDebugHud && DebugHud.ShowGameNotificationTiming) {
            DebugHud.lapStart(getLapName(notification));
        }

        try {
            // Notify AI observers BEFORE normal notification handling.
            // Only if not in a multiplayer game.
            if (notification != null && aiPersonalityNotificationProcessor != null && game != null && !game.isMultiplayer()) {
                aiPersonalityNotificationProcessor.handleGameNotificationIfNeeded(notification);
            }

            // A name with no registered handler makes get return null and fails here.
            handlersByNotificationName.get(notification.getName()).handle(notification);
        } catch (Throwable t) {
            // Wraps every Throwable, Errors included, so callers see a RuntimeException naming the
            // notification.
            throw new RuntimeException(String.format("Error while handling %s", notification.getName()), t);
        }
    }

    /**
     * Builds the debug HUD lap label from the notification name and any player action in its user
     * data, stripping the suffixes, e.g. "DealDidEndNotification" with a PlayCardAction gives
     * "DealDidEnd-PlayCard", and with no action just "DealDidEnd".
     */
    private String getLapName(Notification notification) {
        Action action = (Action)notification.getUserData().get(CardGameNotifications.UserInfoPlayerActionKey);

        String notificationNameSuffix = "Notification";
        String actionNameSuffix = "Action";

        String notificationName = notification.getName();
        if (notificationName.endsWith(notificationNameSuffix)) {
            notificationName = notificationName.substring(0, notificationName.length() - notificationNameSuffix.length());
        }

        if (action == null) {
            return notificationName;
        }

        String actionName = action.getClass().getSimpleName();
        if (actionName.endsWith("Action")) {
            actionName = actionName.substring(0, actionName.length() - actionNameSuffix.length());
        }

        return notificationName + "-" + actionName;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Dependency Injection Set Methods
    //
    //////////////////////////////////////////////////////////////////////////////

    public void setGameNotificationQueue(GameNotificationQueue gameNotificationQueue) {
        this.gameNotificationQueue = gameNotificationQueue;
    }

    @Override
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAiPersonalityNotificationProcessor(AIPersonalityNotificationProcessor<?> aiPersonalityNotificationProcessor) {
        this.aiPersonalityNotificationProcessor = aiPersonalityNotificationProcessor;
    }

    /**
     * The game is read only for isMultiplayer in handleNotification; if it is null, the AI
     * personality processor is skipped.
     */
    public void setGame(CardGame<?, ?> game) {
        this.game = game;
    }

    /**
     * Its toString gives "name timestamp", which is what appears inside the list printed to the
     * Crashlytics log.
     */
    private static class HandledNotification {
        long finishedTimestamp;
        String notificationName;

        public HandledNotification(String notificationName) {
            this.notificationName = notificationName;
            this.finishedTimestamp = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return String.format("%s %s", notificationName, finishedTimestamp);
        }
    }
}
