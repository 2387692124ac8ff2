/*
 * Wraps another validator: each check is forwarded to it, and this class only reacts to the
 * result. Every play and every empty action request goes into a rolling, timestamped history that
 * also records the hand position. When the delegate rejects an action, or a player is offered no
 * actions, a report is built. The report holds the game type, the multiplayer flag, the player,
 * the history and the game as JSON. It is written to the Crashlytics log when that is active, and
 * to the slf4j error log. A rejected action is then thrown, rejected or allowed according to an
 * AppConfig value read per game mode. Only the first non-fatal exception of each instance is sent
 * on.
 */
package com.ixdaria.cardgame.ui;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.ActionValidator;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameActionValidator;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.json.JsonArchiver;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An ActionValidator wrapper that will detail an invalid action to the crash reporting framework
 * and then crash, reject or allow it, depending on the configured InvalidActionResponse.
 *
 * @param <GameType> The card game type.
 */
public class AndroidCardGameActionValidator<GameType extends CardGame<?, ?>> implements ActionValidator<GameType> {
    private static final Logger logger = LoggerFactory.getLogger("AndroidCardGameActionValidator");

    /**
     * Config keys that choose the InvalidActionResponse: multiplayer games read the second key and
     * all other games read the first.
     */
    public static final String ActionValidatorInvalidActionResponseAppConfigKey = "ActionValidatorInvalidActionResponse";
    public static final String ActionValidatorMultiplayerInvalidActionResponseAppConfigKey = "ActionValidatorMultiplayerInvalidActionResponse";

    /**
     * Upper bound on history entries, so a report lists at most the 60 most recent events.
     */
    private static final int ActionHistoryMaxSize = 60;

    private ActionValidator<GameType> actionValidator;
    private AppConfig appConfig;

    /**
     * Oldest event at the head. Both public methods append to it, and each report reads it in
     * order.
     */
    private ArrayDeque<String> actionHistory;
    /**
     * Time of day down to milliseconds, with a fixed US locale so the digits do not vary by
     * device.
     */
    private SimpleDateFormat historyTimestampFormat;
    /**
     * Latch for recordNonFatalException. It is set on the first call even when Crashlytics is
     * inactive, so no later exception from this instance is sent.
     */
    private boolean hasTrackedNonFatalException;

    public AndroidCardGameActionValidator(ActionValidator<GameType> actionValidator) {
        this.actionValidator = actionValidator;

        actionHistory = new ArrayDeque<>();
        historyTimestampFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

        // Until the injector supplies appConfig it stays null, and invalidActionResponse then
        // falls back to the enum default.
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
    }

    @Override
    public boolean validateAction(GameType game, Player player, Action action) {
        boolean isValid = this.actionValidator.validateAction(game, player, action);

        // Valid and invalid plays are both recorded, and invalid ones get the prefix "INVALID ".
        // An entry looks like "12:03:04.567 INVALID play: player=..., action=... (turn=2,
        // trickCards=1, completedTricks=3)".
        recordHistoryEvent(game, String.format("%splay: player=%s, action=%s", isValid ? "" : "INVALID " , player, action));

        if (isValid) {
            return true;
        }

        // The history already holds the INVALID entry from above, so the report's recent actions
        // end with the offending play.
        final String invalidActionDetails = invalidActionDetails(game, player, action);

        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("InvalidGameAction " + invalidActionDetails);
        }

        final InvalidActionResponse response = invalidActionResponse(game);
        logger.error("Invalid game action played, response={}\n{}", response, invalidActionDetails);
        // The exception is built for every response, though it is only thrown or recorded in three
        // of the branches. Its message names the action's simple class name, or "null" when no
        // action was given.
        final InvalidGameActionException exception = new InvalidGameActionException("Invalid game action played: " + (action != null ? action.getClass().getSimpleName() : "null"));

        // Crash throws to the caller, NonFatalAndReject returns false, and NonFatalAndAllow breaks
        // out to return true.
        switch (response) {
            case Crash: {
                throw exception;
            }

            case NonFatalAndAllow: {
                recordNonFatalException(exception);
                break;
            }

            case NonFatalAndReject: {
                recordNonFatalException(exception);
                return false;
            }
        }

        // Reached only through NonFatalAndAllow, so the invalid action is accepted as if it were
        // valid.
        return true;
    }

    @Override
    public void playerHasAvailableActions(GameType game, Player player, List<Action> actions) {
        this.actionValidator.playerHasAvailableActions(game, player, actions);

        // A null list counts the same as an empty one. This case is always recorded as non-fatal,
        // whatever the configured response.
        if (actions == null || actions.size() == 0) {
            recordHistoryEvent(game, String.format("EMPTY action request: player=%s", player));

            final String details = emptyActionRequestDetails(game, player);

            if (AndroidUtils.isCrashlyticsActive()) {
                FirebaseCrashlytics.getInstance().log("EmptyGameActionRequest " + details);
            }

            logger.error("Player has no available actions\n{}", details);
            recordNonFatalException(new InvalidGameActionException("Player has no available actions"));
        }
    }

    private void recordHistoryEvent(GameType game, String message) {
        String entry = String.format("%s %s (%s)", historyTimestampFormat.format(new Date()), message, handPositionSummary(game));
        actionHistory.addLast(entry);

        // Trims from the oldest end until at most ActionHistoryMaxSize entries remain. A single
        // append removes at most one entry.
        while (actionHistory.size() > ActionHistoryMaxSize) {
            actionHistory.removeFirst();
        }
    }

    /**
     * Null-safe summary: it gives "no current hand" without a hand, and uses 0 cards or tricks
     * when the current trick or the completed list is null.
     */
    private String handPositionSummary(GameType game) {
        CardGameHand currentHand = game.getCurrentHand();
        if (currentHand == null) {
            return "no current hand";
        }

        return String.format("turn=%d, trickCards=%d, completedTricks=%d",
                currentHand.getTurn(),
                currentHand.getCurrentTrick() != null ? currentHand.getCurrentTrick().getCards().size() : 0,
                currentHand.getCompletedTricks() != null ? currentHand.getCompletedTricks().size() : 0);
    }

    private String invalidActionDetails(GameType game, Player player, Action action) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("game: %s\nmultiplayer: %s\nplayer: %s\naction: %s",
                game.getClass().getSimpleName(),
                game.isMultiplayer(),
                player,
                action));

        ActionValidator<GameType> delegate = this.actionValidator;
        // Available actions and the awaiting flag are added only when the delegate is a
        // CardGameActionValidator. The cast is unchecked.
        if (delegate instanceof CardGameActionValidator) {
            CardGameActionValidator<GameType> cardGameActionValidator = (CardGameActionValidator<GameType>) delegate;
            sb.append(String.format("\navailable actions: %s\nawaiting play: %s",
                    cardGameActionValidator.getAvailableActions(player),
                    cardGameActionValidator.isAwaitingPlay(player)));
        }

        appendGameStateDetails(sb, game);

        return sb.toString();
    }

    private String emptyActionRequestDetails(GameType game, Player player) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("game: %s\nmultiplayer: %s\nplayer: %s",
                game.getClass().getSimpleName(),
                game.isMultiplayer(),
                player));

        appendGameStateDetails(sb, game);
        return sb.toString();
    }

    /**
     * Shared by both reports: the history is listed oldest first, then the game as JSON.
     */
    private void appendGameStateDetails(StringBuilder sb, GameType game) {
        sb.append("\nrecent actions:");
        for (String action : actionHistory) {
            sb.append("\n  ").append(action);
        }

        // Any failure while encoding the game is only logged, so the report is still returned,
        // just without the JSON line.
        try {
            JsonArchiver archiver = new JsonArchiver();
            archiver.encodeRootObject(game);
            sb.append(String.format("\ngame json: %s", archiver.toString()));
        } catch (Throwable throwable) {
            logger.error("Error archiving game for invalid action details", throwable);
        }
    }

    private InvalidActionResponse invalidActionResponse(GameType game) {
        String key;
        if (game.isMultiplayer()) {
            key = ActionValidatorMultiplayerInvalidActionResponseAppConfigKey;
        } else {
            key = ActionValidatorInvalidActionResponseAppConfigKey;
        }

        // A missing config object or key gives null, which fromConfigValue maps to
        // NonFatalAndAllow.
        String configValue = appConfig != null && appConfig.hasKey(key) ? appConfig.getString(key) : null;
        return InvalidActionResponse.fromConfigValue(configValue);
    }

    private void recordNonFatalException(InvalidGameActionException exception) {
        if (!hasTrackedNonFatalException) {
            hasTrackedNonFatalException = true;
            if (AndroidUtils.isCrashlyticsActive()) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        }
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Unchecked, so the Crash response can leave validateAction without a throws clause.
     */
    public static class InvalidGameActionException extends RuntimeException {
        public InvalidGameActionException(String message) {
            super(message);
        }
    }

    public enum InvalidActionResponse {
        Crash,
        NonFatalAndReject,
        NonFatalAndAllow;

        /**
         * Matches constant names ignoring case, so "nonfatalandreject" gives NonFatalAndReject,
         * while null or any unknown text such as "reject" gives NonFatalAndAllow.
         */
        public static InvalidActionResponse fromConfigValue(String configValue) {
            if (configValue != null) {
                for (InvalidActionResponse value: InvalidActionResponse.values()) {
                    if (value.name().equalsIgnoreCase(configValue)) {
                        return value;
                    }
                }
            }

            return NonFatalAndAllow;
        }
    }
}
