/*
 * Generates occasional chat lines from AI personality players in reaction to card game
 * notifications. Notifications enter through handleGameNotificationIfNeeded, which filters them
 * and dispatches by name to per-event handlers; those call the five-argument sendMessage with a
 * message type, a base probability and a delay range. sendMessage checks several gates in turn:
 * personality, rate limit, block window, per-seat cooldown and a random roll. It then picks a line
 * from a JSON asset on a background thread, fills in its $ placeholders and posts it to the chat
 * controller on the main looper after the delay. The block window, recent send times, last
 * scheduled time and per-seat send times are shared by all handlers and threads.
 */
package com.ixdaria.cardgame.ui.aipersonalities;

import android.content.Context;
import android.util.Range;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.DurationRange;
import com.ixdaria.android.Durations;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.CardGameUIDebugConstants;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.ChatController;
import com.ixdaria.multiplayer.ChatMessage;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses must supply gameIsClose, gameIsLopsided and fileNamePrefix, and may override the
 * hand, trick, substitution, comeback and validator hooks to add game-specific messages.
 */
public abstract class AIPersonalityNotificationProcessor<CardGameType extends CardGame<?, ?>> {

    /**
     * Maximum number of messages that may pass the roll within any 60-second sliding window; the
     * default of 3 is registered in the constructor.
     */
    private static final String AIMessageLimitPerMinuteAppConfigKey = "AIMessageLimitPerMinute";
    /**
     * Every base probability is multiplied by this before the roll; a value of 0 silences all
     * probabilistic messages, and 1.0 leaves them unchanged.
     */
    private static final String AIMessageProbabilityMultiplierAppConfigKey = "AIMessageProbabilityMultiplier";

    private static final Logger logger = LoggerFactory.getLogger("AIPersonalityNotificationProcessor");
    private static final String ASSET_DIR = "ai_messages";
    /**
     * Matches a dollar sign followed by a letter, which is any $name placeholder still present
     * after substitution; a message containing one is dropped rather than shown.
     */
    private static final Pattern UNREPLACED_SUB_PATTERN = Pattern.compile("\\$[A-Za-z]");

    /**
     * Holds probability log strings and AIPersonalityDebugMessage objects side by side; it is
     * trimmed to the newest 50 each time a message is delivered.
     */
    public final List<Object> debugMessages = new ArrayList<>();

    /**
     * Send times of messages that passed the roll, oldest first. Stale entries are pruned lazily
     * on each rate-limit check and each record, not on a timer.
     */
    public final Deque<Long> recentMessageTimesMs = new ArrayDeque<>();

    /**
     * Messages are suppressed while this lies between 0 and 120 seconds in the future. It is
     * volatile because the delayed delivery callback reads it on the main looper.
     */
    private volatile long blockMessagesEpochMs = System.currentTimeMillis();

    /**
     * Last time each seat passed the roll; used for the 10-second per-seat cooldown. It is a
     * concurrent map because sendMessage can run from several callers.
     */
    private final Map<PlayerPosition, Long> lastMessageByPositionEpochMs = new ConcurrentHashMap<>();

    protected Analytics analytics;
    protected CardGameType game;
    protected AppConfig appConfig;

    protected Player localPlayer;
    protected NotificationCenter notificationCenter;

    protected Context appContext;

    protected ChatController chatController;
    protected CardGamePlayerImageService cardGamePlayerImageService;

    protected AppKeyValueStore appKeyValueStore;

    private Notification currentNotification;

    /**
     * Epoch time at which the most recently scheduled message is due. The value -1 means nothing
     * has been scheduled yet, so the spacing step is skipped for the first message.
     */
    private volatile long lastMessageScheduledEpochMs = -1L;
    /**
     * True while the current trick is autoplayed and the user's autoplay setting is on. It
     * suppresses per-action chatter and is cleared at every hand start and hand end.
     */
    private boolean autoplaying = false;

    /**
     * Delay ranges are in seconds. The random draw takes the lower bound inclusive and the upper
     * bound exclusive, and 0.1 s is added to the result.
     */
    protected static final Range<Double> GameEndDelayRange = Range.create(1.0, 3.0);
    protected static final Range<Double> HandEndDelayRange = Range.create(0.0, 1.9);
    protected static final Range<Double> TrickEndDelayRange = Range.create(1.0, 3.0);

    protected static final Range<Double> PlayerActionDelayRange = Range.create(2.0, 5.0);

    /**
     * Runs asset loading and line selection off the calling thread so that reading JSON never
     * stalls notification handling.
     */
    private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

    /**
     * Collaborators are requested by name before anything else. appConfig and notificationCenter
     * are dereferenced immediately afterwards, so they must already be populated once the
     * injection requests return.
     */
    protected AIPersonalityNotificationProcessor() {
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, "ChatController", "chatController");
        DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");

        DependencyInjector.registerObject(this, AIPersonalityNotificationProcessor.class);

        appConfig.registerDefaultValue(AIMessageLimitPerMinuteAppConfigKey, 3);
        appConfig.registerDefaultValue(AIMessageProbabilityMultiplierAppConfigKey, 1.0d);

        notificationCenter.addObserver(this, "achievementProgressUpdated", "AchievementNotificationProgressUpdated");
        notificationCenter.addObserver(this, "fullscreenAdWillShow", "FullscreenAdWillShow");
    }


    /**
     * Pushes the block window 5 seconds forward when an achievement or one of its tiers completes.
     * If the window is 10 s in the past, it is reset to now and becomes now+5 s. If it is 3 s
     * ahead, it becomes 8 s ahead, so repeated completions stack. If it is 150 s ahead, it is
     * treated as bogus and reset to now+5 s.
     */
    public void achievementProgressUpdated(Notification notification) {
        final Map<String, Object> userInfo = notification.getUserData();
        if (userInfo == null)
            return;

        // A missing key counts as false; a key that is present is cast straight to boolean.
        if ((userInfo.containsKey("UserInfoCompletedKey") && ((boolean)userInfo.get("UserInfoCompletedKey"))) ||
            (userInfo.containsKey("UserInfoCompletedTierKey") && ((boolean)userInfo.get("UserInfoCompletedTierKey")))) {

            // Reset the block window if it is in the past or more than 2 minutes ahead, then extend it by 5 seconds
            final long now = System.currentTimeMillis();
            if ((blockMessagesEpochMs < now) || (blockMessagesEpochMs > 2 * 60 * 1000 + now))
                blockMessagesEpochMs = now;

            blockMessagesEpochMs += 5 * 1000;
        }

    }

    public void fullscreenAdWillShow(Notification notification) {
        // Block for 5 seconds; later calls extend the block further
        blockMessagesForSeconds(5);
    }

    /**
     * Drops the notification when no game is set or when its object is a different CardGame
     * instance; objects that are not CardGames pass through. When AI chat is off, a game start
     * still clears both pending welcome flags, so an old welcome is not shown later after chat is
     * turned back on.
     */
    public void handleGameNotificationIfNeeded(Notification notification) {
        if (game == null) {
            logger.debug("Ignoring notification {} because game is null", notification.getName());
            return;
        }
        Object object = notification.getObject();
        if (object instanceof CardGame) {
            CardGame notificationGame = (CardGame) object;
            if (notificationGame != game) {
                logger.debug("Ignoring notification {} for different game instance (expected {}, got {})", notification.getName(), game, notificationGame);
                return;
            }
        }
        if (!appKeyValueStore.getBoolean("AIChatEnabledKey")) {
            if (Objects.equals(notification.getName(), "GameDidStartNotification")) {
                appKeyValueStore.setBoolean("NeedsShowNewPlayerAIMessages", false);
                appKeyValueStore.setBoolean("NeedsShowUpgradeAIMessages", false);
            }
            return;
        }
        // getCurrentNotification returns this only while the handler below runs; outside dispatch
        // it is null.
        currentNotification = notification;
        handleGameNotification(notification);
        currentNotification = null;
    }

    /**
     * Dispatches by notification name; a null name and any unlisted name do nothing.
     */
    protected void handleGameNotification(Notification notification) {
        String name = notification.getName();
        if (name == null)
            return;
        switch (name) {
            case "PlayerDidTakeActionNotification" -> handlePlayerDidTakeActionNotification(notification);
            case "TrickDidStartNotification" -> {
                CardGameHand hand = (CardGameHand) notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);
                // The hand is cast from the user info without a null check, so TrickDidStart
                // notifications must carry a hand under the hand key.
                autoplaying = (hand.isAutoplayable() && appKeyValueStore.getBoolean("ASAutoplayKey"));
            }
            case "TrickDidEndNotification" -> handleTrickDidEndNotification(notification);
            case "GameDidStartNotification" -> handleGameDidStartNotification(notification);
            case "GameDidEndNotification" -> {
                // game end is handled from HandDidEndNotification once the game is over
            }
            case "HandDidStartNotification" -> {
                autoplaying = false;
                handleHandDidStartNotification(notification);
            }
            // The end of a game is detected here rather than from GameDidEnd. Rate-limit history
            // is cleared first so that end-of-game messages are not blocked by earlier chatter.
            case "HandDidEndNotification" -> {
                autoplaying = false;
                if (game.isGameOver()) {
                    recentMessageTimesMs.clear();
                    handleGameDidEndNotification(notification);
                } else
                    handleHandDidEndNotification(notification);
            }
            default -> {
            }
        }
    }

    /**
     * A pending new-player or upgrade flag triggers a one-time welcome. Both flags are cleared
     * before any seat check, so the welcome is attempted at most once. If the top and left seats,
     * relative to the human, both hold personality players whose type is not None, the top player
     * sends a fixed welcome after 5 s. This bypasses the probability, rate and block checks and
     * skips the normal start messages; otherwise control falls through to them.
     */
    protected void handleGameDidStartNotification(Notification notification) {
        if (appKeyValueStore.getBoolean("NeedsShowNewPlayerAIMessages") ||
                appKeyValueStore.getBoolean("NeedsShowUpgradeAIMessages")) {
            boolean isUpgrade = appKeyValueStore.getBoolean("NeedsShowUpgradeAIMessages");

            appKeyValueStore.setBoolean("NeedsShowNewPlayerAIMessages", false);
            appKeyValueStore.setBoolean("NeedsShowUpgradeAIMessages", false);

            RelativePlayerPosition topRel = RelativePlayerPosition.Top;
            RelativePlayerPosition leftRel = RelativePlayerPosition.Left;
            final PlayerPosition topPos = RelativePlayerPosition.positionRelativeToPosition(topRel, humanPlayer().getPosition());
            final PlayerPosition leftPos = RelativePlayerPosition.positionRelativeToPosition(leftRel, humanPlayer().getPosition());
            Player topPlayer = game.playerWithPosition(topPos);
            if (topPlayer instanceof AIPersonalityPlayer) {
                Player leftPlayer = game.playerWithPosition(leftPos);
                if (leftPlayer instanceof AIPersonalityPlayer) {
                    AIPersonalityPlayer topAIPlayer = (AIPersonalityPlayer)topPlayer;
                    AIPersonalityPlayer leftAIPlayer = (AIPersonalityPlayer)leftPlayer;

                    if (topAIPlayer.getPersonality().getType() != AIPersonalityType.None && leftAIPlayer.getPersonality().getType() != AIPersonalityType.None) {

                        String welcomeMessage;
                        if (isUpgrade) {
                            // A partner for the top AI player marks a partnership game, which gets
                            // the upgrade text; a solo game gets the single-player text.
                            if (game.partnerForPlayer(topAIPlayer) != null) {
                                welcomeMessage = "I got an upgrade since last time. Let's play…and win!";
                            } else {
                                welcomeMessage = String.format("Welcome to the new single player experience in %s!", AndroidUtils.getAppName());
                            }
                        } else {
                            welcomeMessage = String.format("Welcome to %s!\nLet's Play!", AndroidUtils.getAppName());
                        }
                        sendMessage(welcomeMessage, topAIPlayer, 5);
                        return;
                    }
                }
            }
        }

        // Each personality player rolls independently with a 2–8 s delay. The chance is 0.3 when
        // partnered with the human, 0.25 in a game without partners, and 0.2 when partnered with
        // another AI.
        processForPersonalityPlayers((player) -> {
            if (game.partnerForPlayer(player) instanceof CardGameUIHumanPlayer) {
                sendMessage(player, "StartGameWithHuman", null, 0.3, Range.create(2.0, 8.0));
            } else {
                sendMessage(player, "StartGame", null, game.partnerForPlayer(player) == null ? 0.25 : 0.2, Range.create(2.0, 8.0));
            }
        });
    }

    /**
     * Closeness, lopsidedness and comeback are each computed once, before the loop. The type
     * string gives comeback priority over close and close over lopsided. For example, a winning AI
     * partnered with the human in a close game gets "WonCloseGameWithHuman"; a losing AI without a
     * human partner in a lopsided game gets "LostLopsidedGame"; a game that is none of the three
     * gives "WonGame" or "LostGame".
     */
    protected void handleGameDidEndNotification(Notification notification) {
        final boolean isClose = gameIsClose();
        final boolean isLopsided = gameIsLopsided();
        final boolean isComeback = gameWasComeback();

        processForPersonalityPlayers((player) -> {
            boolean partnerIsHuman = game.partnerForPlayer(player) instanceof CardGameUIHumanPlayer;
            boolean won = game.playerDidWin(player);

            StringBuilder typeString = new StringBuilder();
            typeString.append(won ? "Won" : "Lost");
            typeString.append(isComeback ? "Comeback" : (isClose ? "Close" : (isLopsided ? "Lopsided": "")));
            typeString.append("Game");
            if (partnerIsHuman)
                typeString.append("WithHuman");

            // For example, an AI on the winning side when the local player also won rolls at 0.3 ×
            // 1.5 = 0.45, while a losing AI rolls at 0.2 when the local player lost.
            double probability = won ? 0.3 : 0.2;
            // If local player won, up all the probabilities
            if (localPlayer != null && game.playerDidWin(localPlayer))
                probability *= 1.5;
            sendMessage(player, typeString.toString(), gameEndSubstitutions(), probability, GameEndDelayRange);
        });
    }

    /**
     * Runs only for hands that end without ending the game; it rolls low chances only when the
     * subclass reports a close game.
     */
    protected void handleHandDidEndNotification(Notification notification) {
        if (gameIsClose()) {
            processForPersonalityPlayers((player) -> {
                if (game.partnerForPlayer(player) instanceof CardGameUIHumanPlayer)
                    sendMessage(player, "CloseGameWithHuman", null, 0.05, HandEndDelayRange);
                else
                    sendMessage(player, "CloseGame", null, 0.02, HandEndDelayRange);
            });
        }
    }

    /**
     * Empty hook so that subclasses can react to a hand start; autoplaying has already been reset
     * before this call.
     */
    protected void handleHandDidStartNotification(Notification notification) {

    }

    /**
     * Empty hook for subclasses; trick-end messages are entirely game-specific.
     */
    protected void handleTrickDidEndNotification(Notification notification) {

    }

    /**
     * Fires on every action, so the probabilities are tiny. It is skipped while autoplaying or
     * when there is no current hand, and only personality players can chat here.
     */
    protected void handlePlayerDidTakeActionNotification(Notification notification) {
        if (autoplaying || game == null || game.getCurrentHand() == null)
            return;

        Player player = (Player) notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey);

        if (player instanceof AIPersonalityPlayer) {
            AIPersonalityPlayer aiPlayer = (AIPersonalityPlayer)player;

            if (game.partnerForPlayer(player) instanceof CardGameUIHumanPlayer)
                sendMessage(aiPlayer, "RandomWithHuman", null, 0.0003d, PlayerActionDelayRange);
            else
                sendMessage(aiPlayer, "Random", null, 0.0002d, PlayerActionDelayRange);
        }
    }

    /**
     * Because the rate limit fills up as earlier players in the loop succeed, a fixed order would
     * favour the same seats every time. The players are shuffled in a copy so the game's own list
     * keeps its order.
     */
    protected void processForPersonalityPlayers(Consumer<AIPersonalityPlayer> processBlock) {
        // Process players in random order

        if (game != null) {
            List<Player> players = new ArrayList<>(game.getPlayers());
            Collections.shuffle(players);
            for (Player player : players) {
                if (player instanceof AIPersonalityPlayer) {
                    processBlock.accept((AIPersonalityPlayer)player);
                }
            }
        }
    }

    /**
     * The checks run in order: self first, then partner, so a human partner is labelled "Partner",
     * never "HumanOpponent".
     */
    protected String playerString(Player subjectPlayer, Player targetPlayer) {
        if (subjectPlayer == targetPlayer)
            return "Self";

        if (game != null && game.partnerForPlayer(subjectPlayer) == targetPlayer)
            return "Partner";

        if (targetPlayer instanceof CardGameUIHumanPlayer)
            return "HumanOpponent";

        return "Opponent";
    }

    /**
     * Subclasses may override this; the welcome path computes seat positions relative to whatever
     * it returns.
     */
    protected Player humanPlayer() {
        return localPlayer;

    }

    /**
     * Produces labels such as "SelfDealer", "PartnerDealer" or "HumanOpponentDealer" for building
     * message type names.
     */
    protected String dealerString(CardGameHand hand, Player subjectPlayer) {
        return playerString(subjectPlayer, hand.getDealer()) + "Dealer";
    }

    /**
     * Returns true once the roll passes and the asset work is queued, even though delivery can
     * still fail later: an asset error, no valid line, a leftover placeholder or a block window
     * active at delivery time all drop the message. The rate-limit entry and the seat timestamp
     * are recorded before loading, so a dropped message still counts against both.
     */
    protected boolean sendMessage(AIPersonalityPlayer sender, String forType, Map<String, String> substitutions, double probability, Range<Double> delayRange) {
        if (sender.getPersonality().getType() == AIPersonalityType.None)
            return false;

        if (CardGameUIDebugConstants.IncludeAIMessagesProbabilitiesInLog && !forType.startsWith("Random"))
            debugMessages.add(forType + " " + sender.getName() + " " + probability);

        final long nowMs = System.currentTimeMillis();

        // The two debug flags bypass both the rate limit and the per-seat cooldown, but not the
        // block window.
        if (!CardGameUIDebugConstants.AlwaysSendAIChatMessages && !CardGameUIDebugConstants.Send5xAIChatMessages && isRateLimited(nowMs)) {
            logger.debug("sendMessage type blocked from rate-limiting ({} msgs in last minute): {}", recentMessageTimesMs.size(), forType);
            return false;
        }

        // Suppose the block window is 30 s ahead: blockSeconds is 30 and the message is blocked.
        // If the window is 200 s ahead, it is reset to now and the message continues. If the
        // window is in the past, blockSeconds is negative and nothing happens.
        double blockSeconds = (blockMessagesEpochMs - nowMs) / 1000d;
        if (blockSeconds >= 0 && blockSeconds < 120) {
            if (logger.isDebugEnabled())
                logger.debug("sendMessage type blocked from blockMessagesDate check: {}", forType);
            return false;
        }

        if (blockSeconds > 120) {
            logger.warn("blockMessagesEpochMs appears far in the future ({}s); resetting block window", blockSeconds);
            blockMessagesEpochMs = nowMs;
        }

        if (!CardGameUIDebugConstants.AlwaysSendAIChatMessages && !CardGameUIDebugConstants.Send5xAIChatMessages) {
            // A negative elapsed time, as after a clock change, does not block.
            Long last = lastMessageByPositionEpochMs.get(sender.getPosition());
            if (last != null) {
                long elapsedSinceLast = (nowMs - last);
                if (elapsedSinceLast >= 0 && elapsedSinceLast < 10 * 1000) {
                    if (logger.isDebugEnabled())
                        logger.debug("sendMessage type blocked from lastMessageByPositionDate check: {}", forType);
                    return false;
                }
            }
        }

        // The caller's map is copied so the name and time keys added below never change it; caller
        // keys with the same names are overwritten.
        Map<String, String> subs = (substitutions != null) ? new HashMap<>(substitutions) : new HashMap<>();

        // Fills placeholders by walking the game's player order. With sender S, partner P, human
        // opponent H and AI opponent A, the map gets player=S, partner=P, humanOpponent=H and
        // opponent1=A; a second AI opponent would become opponent2. Players whose name is null,
        // empty or "Me" get no key.
        int i = 1;
        for (Player player : game.getPlayers()) {
            if (player.getName() == null || player.getName().isEmpty() || Objects.equals(player.getName(), "Me"))
                continue;

            if (player == sender)
                subs.put("player", player.getName());
            else if (player == game.partnerForPlayer(sender))
                subs.put("partner", player.getName());
            else if (player instanceof CardGameUIHumanPlayer)
                subs.put("humanOpponent", player.getName());
            else {
                subs.put("opponent" + i, player.getName());
                i++;
            }
        }

        // Uses device-local time. Hours 0–2 count as evening, 3–11 as morning, 12–17 as afternoon
        // and 18–23 as evening.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        String timeOfDay;
        if (hour < 3)
            timeOfDay = "evening";
        else if (hour < 12)
            timeOfDay = "morning";
        else if (hour < 18)
            timeOfDay = "afternoon";
        else
            timeOfDay = "evening";

        subs.put("timeOfDay", timeOfDay);

        // For example, base 0.2 with a multiplier of 1.5 gives 0.3, and the roll below passes when
        // a draw in [0, 1) is under 0.3; an adjusted value of 1 or more always passes.
        double adjustedProbability = appConfig.getFloat(AIMessageProbabilityMultiplierAppConfigKey) * probability;

        if (CardGameUIDebugConstants.Send5xAIChatMessages)
            adjustedProbability *= 5;
        if (CardGameUIDebugConstants.AlwaysSendAIChatMessages && !forType.startsWith("Random"))
            adjustedProbability = 1.0;

        if (logger.isDebugEnabled())
            logger.debug("sendMessage type (with probability): {} prob: {} adjusted prob: {}", forType, probability, adjustedProbability);

        if (ThreadLocalRandom.current().nextDouble(0, 1) >= adjustedProbability)
            return false;

        recordMessageSent(nowMs);
        lastMessageByPositionEpochMs.put(sender.getPosition(), nowMs);

        // Add 0.1 seconds to the random delay so it is never zero
        double randomDelay = ThreadLocalRandom.current().nextDouble(delayRange.getLower(), delayRange.getUpper()) + 0.1d;

        // Space consecutive messages apart unless the new one is already later or well before the last scheduled one
        final double minTrickOrHandDuration = Durations.gameSpeedRange(new DurationRange(2.5f, 2.0f, 1.5f), game.getOptions().getGameSpeed());
        long randomDelayMs = (long) (randomDelay * 1000);
        long combinedDelayMs = nowMs + randomDelayMs;
        // Suppose the last message is due at T and the gap is 2 s. A new message due at T+0.5 s is
        // moved to T+2 s, while one due at T+3 s or at T−12 s stays put. The result is stored as
        // the new last time even when it is earlier than the previous one.
        if (lastMessageScheduledEpochMs > 0) {
            long scheduledEpochMs = lastMessageScheduledEpochMs + (long)(minTrickOrHandDuration * 1000);
            if (combinedDelayMs < scheduledEpochMs && combinedDelayMs > (lastMessageScheduledEpochMs - 10 * 1000))
                combinedDelayMs = scheduledEpochMs;
        }
        lastMessageScheduledEpochMs = combinedDelayMs;

        // The validator, the file name and the substitutions are fixed here, before the hand-off,
        // so the background task does not touch subclass state. The file name follows the
        // "<prefix>-<type>-<personality>.json" pattern.
        Predicate<String> rawMessageValidator = rawMessageValidator(forType);
        String fileName = fileNameForMessageType(forType, sender.getPersonality().getType());
        Map<String, String> finalSubs = subs;
        long scheduledDelayEpochMs = combinedDelayMs;
        backgroundExecutor.execute(() -> {
            List<String> rawMessages;
            try {
                rawMessages = loadStringsFromAssets(fileName);
            } catch (Exception e) {
                logger.error("sendMessage: error reading file '{}' in assets", fileName, e);
                if (AndroidUtils.isCrashlyticsActive()) {
                    FirebaseCrashlytics.getInstance().log("sendMessage: error reading file in assets: " + fileName);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return;
            }
            if (!rawMessages.isEmpty()) {
                String rawMessage = null;
                int selectedRawMessageIndex = -1;
                // Makes up to 10 random picks, with replacement, and keeps the first one the
                // validator accepts. If none is accepted, the message is dropped and reported.
                for (int i1 = 0; i1 < 10; i1++) {
                    selectedRawMessageIndex = ThreadLocalRandom.current().nextInt(rawMessages.size());
                    rawMessage = rawMessages.get(selectedRawMessageIndex);
                    // Debug option: each pick is replaced by up to 50 further random draws that
                    // stop at the first line containing "$", so that placeholder lines get
                    // exercised.
                    if (CardGameUIDebugConstants.AIChatMessagesWithSubstitutionsOnly) {
                        for (int j = 0; j < 50; j++) {
                            rawMessage = rawMessages.get(ThreadLocalRandom.current().nextInt(rawMessages.size()));
                            if (rawMessage.contains("$"))
                                break;
                        }
                    }
                    if (rawMessageValidator.test(rawMessage)) {
                        break;
                    }
                    rawMessage = null;
                }
                if (rawMessage == null) {
                    logger.error("sendMessage: could not find valid raw message in file {}", fileName);
                    if (AndroidUtils.isCrashlyticsActive()) {
                        FirebaseCrashlytics.getInstance().log("sendMessage: could not find valid raw message in file: " + fileName);
                        FirebaseCrashlytics.getInstance().recordException(new Exception("sendMessage: could not find valid raw message in file"));
                    }
                    return;
                }
                // Capitalises the first character. A line starting with "$" is unchanged by this,
                // which is why $timeOfDay is handled separately below.
                if (!rawMessage.isEmpty()) {
                    rawMessage = rawMessage.substring(0, 1).toUpperCase(Locale.getDefault()) + rawMessage.substring(1);
                }
                // A line that opens with the time of day gets the word capitalised, for example
                // "Evening", so the sentence still starts with a capital letter.
                if (rawMessage.startsWith("$timeOfDay") && finalSubs.get("timeOfDay") != null) {
                    String timeOfDay0 = finalSubs.get("timeOfDay");
                    timeOfDay0 = timeOfDay0.substring(0, 1).toUpperCase(Locale.US) + timeOfDay0.substring(1);
                    rawMessage = timeOfDay0 + rawMessage.substring("$timeOfDay".length());
                }
                // Replace longer keys first so that e.g. $opponent10 is not clobbered by $opponent1
                List<Map.Entry<String, String>> entries = new ArrayList<>(finalSubs.entrySet());
                entries.sort(Comparator.comparingInt((Map.Entry<String, String> e) -> e.getKey().length()).reversed());
                for (Map.Entry<String, String> entry : entries) {
                    rawMessage = rawMessage.replace("$" + entry.getKey(), entry.getValue());
                }
                // is there any substitution that we didn't replace?
                if (UNREPLACED_SUB_PATTERN.matcher(rawMessage).find()) {
                    logger.warn("sendMessage: could not replace a substitute in message: {}", rawMessage);
                    return;
                }
                // The delay remaining is measured after the background work and clamped at 0, so
                // time spent loading shortens the wait instead of adding to it.
                float delaySeconds = Math.max(0, scheduledDelayEpochMs - System.currentTimeMillis()) / 1000f;
                String finalRawMessage = rawMessage;
                int finalSelectedRawMessageIndex = selectedRawMessageIndex;
                // The block window is checked again at delivery, so an ad or an achievement that
                // arrives during the delay still suppresses the message. The rate and cooldown
                // entries made earlier remain.
                AndroidUtils.runOnMainLooperAfterDelay(() -> {
                    long now = System.currentTimeMillis();
                    double lateBlockSeconds = (blockMessagesEpochMs - now) / 1000d;
                    if (lateBlockSeconds >= 0 && lateBlockSeconds < 120) {
                        if (logger.isDebugEnabled())
                            logger.debug("sendMessage type blocked from blockMessagesDate check (after delay): {}", forType);
                        return;
                    }
                    sendMessage(finalRawMessage, sender);
                    if (logger.isDebugEnabled())
                        logger.debug("sendMessage '{}' type: {}", finalRawMessage, forType);
                    debugMessages.add(new AIPersonalityDebugMessage(finalRawMessage, sender.getName(), fileName, finalSelectedRawMessageIndex));
                    while (debugMessages.size() > 50)
                        debugMessages.remove(0);
                    // Reports the message type, the sender's seat relative to the local player and
                    // the personality name.
                    analytics.trackEvent("AIMessageSent", Map.of("MessageType", forType, "Position", sender.getPositionRelativeToPlayer(localPlayer).name(), "PersonalityType", sender.getPersonality().getType().getName()));
                }, delaySeconds);
            } else {
                logger.error("sendMessage: file {} contains no strings", fileName);
                if (AndroidUtils.isCrashlyticsActive()) {
                    FirebaseCrashlytics.getInstance().log("sendMessage: file contains no strings: " + fileName);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("sendMessage: file contains no strings"));
                }
            }
        });
        return true;
    }

    /**
     * Direct send with no probability, rate or block checks. It still advances the last scheduled
     * time, so probabilistic messages that follow are spaced after this one.
     */
    private void sendMessage(String message, AIPersonalityPlayer sender, float delaySeconds) {
        lastMessageScheduledEpochMs = Math.max(lastMessageScheduledEpochMs, System.currentTimeMillis() + (long)(delaySeconds * 1000));
        AndroidUtils.runOnMainLooperAfterDelay(() -> sendMessage(message, sender), delaySeconds);
    }

    /**
     * The sender id is "AI" followed by the seat's integer value, for example "AI2", and the
     * relative position tells the chat UI which side the message comes from.
     */
    private void sendMessage(String message, AIPersonalityPlayer sender) {
        RelativePlayerPosition relPlayerPosition = sender.getPositionRelativeToPlayer(localPlayer);
        ChatMessage chatMessage = new ChatMessage(sender.getName(), message, "AI" + sender.getPosition().intValue(), relPlayerPosition);
        chatMessage.setSenderUserImage(cardGamePlayerImageService.getAvatarImage(sender.getPersonality().getAvatarName()));
        chatController.receivedMessage(chatMessage);
    }

    /**
     * Subclasses may supply extra placeholders for game-end messages; null is treated as an empty
     * map.
     */
    protected Map<String, String> gameEndSubstitutions() {
        return null;
    }

    abstract protected boolean gameIsClose();

    abstract protected boolean gameIsLopsided();

    protected boolean gameWasComeback() {
        return false;
    }

    /**
     * By default every line is accepted; subclasses may reject lines that do not fit the current
     * situation for a given message type.
     */
    protected Predicate<String> rawMessageValidator(String forMessageType) {
        return (message) -> true;
    }

    /**
     * Applies the same skip rule as sendMessage's name loop, so subclass keys never carry a null,
     * empty or "Me" name.
     */
    protected void addPlayerToSubstitutions(Player player, Map<String, String> substitutions, String key) {
        if (player != null && player.getName() != null && !player.getName().isEmpty() && !"Me".equals(player.getName())) {
            substitutions.put(key, player.getName());
        }
    }

    abstract protected String fileNamePrefix();

    /**
     * For example, prefix "X", type "CloseGame" and a personality named "Y" give
     * "X-CloseGame-Y.json", which is read from the ai_messages asset folder.
     */
    protected String fileNameForMessageType(String messageType, AIPersonalityType personalityType) {
        return fileNamePrefix() + "-" + messageType + "-" + personalityType.getName() + ".json";
    }

    /**
     * The file must be a JSON array of strings read as UTF-8. I/O errors are logged and rethrown,
     * JSON errors propagate unlogged, and both are caught by sendMessage's background task.
     */
    protected List<String> loadStringsFromAssets(String fileName) throws IOException, JSONException {
        String path = ASSET_DIR + "/" + fileName;
        try (InputStream in = appContext.getAssets().open(path)) {
            String json = IOUtils.toString(in, StandardCharsets.UTF_8);
            JSONArray arr = new JSONArray(json);
            List<String> out = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                out.add(arr.getString(i));
            }
            return out;
        } catch (IOException e) {
            logger.error("Unable to open AI personality asset file {}", path, e);
            throw e;
        }
    }

    /**
     * Removes entries strictly older than 60 s; an entry exactly 60,000 ms old is still counted.
     */
    private void pruneRecentMessageTimes(long nowMs) {
        recentMessageTimesMs.removeIf(t -> nowMs - t > 60_000);
    }

    /**
     * With a limit of 3 and sends 70, 40, 10 and 5 s ago, pruning removes the 70 s entry. Three
     * entries remain, which meets the limit, so the send is blocked.
     */
    private boolean isRateLimited(long nowMs) {
        pruneRecentMessageTimes(nowMs);
        return recentMessageTimesMs.size() >= appConfig.getInteger(AIMessageLimitPerMinuteAppConfigKey);
    }

    /**
     * Pruning before appending keeps the deque bounded to roughly one minute of sends.
     */
    private void recordMessageSent(long nowMs) {
        pruneRecentMessageTimes(nowMs);
        recentMessageTimesMs.addLast(nowMs);
    }

    /**
     * Prevent any AI player from sending messages for the next specified seconds
     *
     * @param seconds how long to block messages
     */
    protected void blockMessagesForSeconds(double seconds) {
        // The window only ever moves forward. If it is already 8 s ahead, a 5-second request
        // leaves it unchanged, and zero or negative seconds have no effect once the window is at
        // or after now.
        long newDate = System.currentTimeMillis() + (long)(seconds * 1000);
        if (newDate > blockMessagesEpochMs)
            blockMessagesEpochMs = newDate;
    }

    public boolean isAutoplaying() {
        return autoplaying;
    }

    /**
     * Replacing appConfig or notificationCenter here does not repeat the default registrations or
     * observer setup done in the constructor.
     */
    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Setting null makes handleGameNotificationIfNeeded ignore every notification.
     */
    public void setGame(CardGameType game) {
        this.game = game;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setChatController(ChatController chatController) {
        this.chatController = chatController;
    }

    public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
        this.cardGamePlayerImageService = cardGamePlayerImageService;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    /**
     * Non-null only during dispatch from handleGameNotificationIfNeeded, so subclass handlers can
     * read the notification that triggered them.
     */
    protected Notification getCurrentNotification() {return currentNotification;}
}
