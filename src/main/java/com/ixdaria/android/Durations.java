/*
 * Central table of static animation and gameplay timings, built by multiplying base values by the
 * GlobalScale and GameplayScale factors. Millisecond variants are converted by truncating casts.
 * DurationRange and EnterHoldExitAnimationDurations bundle related timings. gameSpeedRange,
 * gameSpeedScale and gameplayCadence turn a 0–1 game speed into an interpolated duration or a
 * multiplier. Java forbids forward references in these initializers, so a derived field may use
 * only fields declared above it.
 */
package com.ixdaria.android;

/**
 * Animation and gameplay durations, in seconds unless named with Ms.
 */
public class Durations {

    // how fast things should run
    public static final float GlobalScale = 1f;

    // card game scaling
    public static final float GameplayScale = 1f;

    // just config the altered durations for special scenarios
    public static final float HeartsExchangeScale = GlobalScale;
    /**
     * These scales equal GlobalScale, so with current values dealAnimation is 1.25 s and
     * dealStartDelay 1.0 s.
     */
    public static final float EuchreKittyScale = GlobalScale;
    public static final float DealScale = GlobalScale;
    public static final float FastStartScale = GlobalScale;

    public static final float turnIndicatorUpdate = 0.15f * GlobalScale;
    public static final float turnIndicatorUpdateSlow = 0.5f * GlobalScale;
    /**
     * Zero times any scale stays zero, so the autoplay update is immediate.
     */
    public static final float turnIndicatorUpdateAutoplay = 0.0f * GlobalScale;

    public static final float dealAnimation = 1.25f * DealScale;
    public static final float dealStartDelay = 1.0f * FastStartScale;
    public static final float dealSegment = 0.02f * DealScale;

    public static final float euchreDealAnimation = 0.5f * DealScale;
    public static final float euchreDealSegment = 0.2f * DealScale;

    public static final float euchreDealerSelectionDealAnimation = 0.4f * DealScale;
    public static final float euchreDealerSelectionDealSegment = 0.1f * DealScale;

    public static final float gameEndFanReveal = 1.0f * GlobalScale;
    public static final float gameEndFanCleanup = 0.5f * GlobalScale;
    public static final float gameEndFanSegment = 0.03f * GlobalScale;

    public static final float gameEndDialogDelay = 1.75f * GlobalScale;

    public static final float euchreFinishKitty = 0.3f * GlobalScale;

    public static final float viewControllerFade = 0.5f * GlobalScale;
    /**
     * 1000 * 0.5 gives 500 ms; the cast truncates any fractional millisecond.
     */
    public static final long viewControllerFadeMs = (long) (1000f * viewControllerFade);

    public static final float gameplayElementFade = 0.5f * GlobalScale * GameplayScale;
    public static final long gameplayElementFadeMs = (long) (1000f * gameplayElementFade);

    public static final float euchreReturnTopCard = 0.5f * GlobalScale * GameplayScale;

    public static final float fanOutPlayerCards = 0.75f * GlobalScale * GameplayScale;

    public static final float tableTiltAnimation = 0.75f * GlobalScale;
    public static final float glassBreakDelay = 0.25f * GlobalScale;

    public static final float euchreReturnBillboardedTopCard = 0.25f * GlobalScale * GameplayScale;
    public static final float playCardLocalPlayer = 0.15f * GlobalScale * GameplayScale;
    public static final float playCardOtherPlayer = 0.25f * GlobalScale * GameplayScale;

    public static final float organizeHumanCards = 0.5f * GlobalScale * GameplayScale;
    /**
     * A plain factor with no GlobalScale or GameplayScale applied.
     */
    public static final float organizeHumanCardsPart2Scale = 0.4f;

    public static final float showCardPlayability = 0.2f * GlobalScale * GameplayScale;
    public static final float hideCardPlayability = 0.2f * GlobalScale * GameplayScale;
    public static final float playerActionGameplayPauseDuration = 1.4f * GlobalScale * GameplayScale;

    public static final float euchreShowTopCardToLocalPlayer = 0.25f * GlobalScale * GameplayScale;
    public static final float giveTrickToWinner = 0.25f * GlobalScale * GameplayScale;
    public static final float returnCardAfterIncompleteDrag = 0.25f * GlobalScale * GameplayScale;

    // interpolates slow -> medium for pct in [0, 0.5), medium -> fast for pct in [0.5, 1]
    public static float gameSpeedRange(DurationRange durationRange, float pct) {
        // pct is not clamped, so values outside 0–1 extrapolate past slow or fast; with
        // gameplayCadenceRange, pct 0.25 gives 0.3 - 0.1 * 0.5 = 0.25 and pct 0.75 gives 0.15.
        if (pct < 0.5) {
            return durationRange.slow + (durationRange.medium - durationRange.slow) * (pct * 2f);
        } else {
            return durationRange.medium + (durationRange.fast - durationRange.medium) * ((pct - .5f) * 2f);
        }
    }

    public static final float trickEndDelayBeforeClearing = 0.5f * GlobalScale * GameplayScale;
    public static final float euchreGiveTopCardToOtherPlayer = 0.5f * GlobalScale * GameplayScale;
    public static final float euchreGiveTopCardToLocalPlayer = 0.25f * GlobalScale * GameplayScale;

    public static final float heartsExchangeReceivedCardPopup = 0.25f * GlobalScale * GameplayScale;
    public static final float heartsExchangeReceivedCardLinger = 1.25f * GlobalScale * GameplayScale;
    /**
     * Scaled only by HeartsExchangeScale, not by GameplayScale like its neighbors.
     */
    public static final float heartsExchangeReceivedCardDropdown = 0.26f * HeartsExchangeScale;
    public static final float heartsExchangePass = 0.5f * GlobalScale * GameplayScale;
    public static final float heartsExchangeReorganizeSlots = 0.2f * GlobalScale * GameplayScale;
    public static final float heartsExchangeMoveCardToFromSlot = 0.2f * GlobalScale * GameplayScale;
    public static final float heartsExchangeOrganizeBottomPlayerCards = 0.65f * GlobalScale * GameplayScale;

    public static final float euchreCleanupLocalPlayerHand = 1.0f * GlobalScale * GameplayScale;

    /**
     * EuchreKittyScale equals GlobalScale, so GlobalScale enters twice here; a GlobalScale of 2
     * would make this four times the base.
     */
    public static final float euchreKittySlideOut = 1.0f * GlobalScale * GameplayScale * EuchreKittyScale;

    public static final float shiftingCardHandlerDownAnimation = 0.3f * GlobalScale * GameplayScale;
    public static final float shiftingCardHandlerUpAnimation = 0.1f * GlobalScale * GameplayScale;

    public static final float euchreDiscard = 0.5f * GlobalScale * GameplayScale;
    public static final float euchreDealerChipMove = 0.5f * GlobalScale * GameplayScale;

    public static final float handEndScoreUIDelay = 0.1f * GlobalScale * GameplayScale;
    public static final float revealFinishDelay = 0.1f * GlobalScale * GameplayScale;

    /**
     * Derived from viewControllerFade, so it equals viewControllerFadeMs, 500 ms.
     */
    public static final long modalPanelFadeMs = (long) (1000f * viewControllerFade);

    /**
     * 0.75 * 1000 gives 750 ms and the linger 1250 ms; the general reveal values below use the
     * same numbers.
     */
    public static final long achievementRevealEnterExitMs = (long) (0.75f * 1000 * GlobalScale);
    public static final long achievementRevealLingerMs = (long) (1.25f * 1000 * GlobalScale);

    public static final long revealEnterExitMs = (long) (0.75f * 1000 * GlobalScale);
    public static final long revealLingerMs = (long) (1.25f * 1000 * GlobalScale);

    /**
     * Passed in seconds with no scale applied; the player action message totals 0.5 + 1.75 + 1.0 =
     * 3.25 s.
     */
    public static final EnterHoldExitAnimationDurations playerActionMessageAnimations = new EnterHoldExitAnimationDurations(0.5f, 1.75f, 1.0f);
    public static final EnterHoldExitAnimationDurations chatMessageAnimations = new EnterHoldExitAnimationDurations(0.25f, 3.0f, 0.25f);

    /**
     * 1500 ms, independent of GlobalScale.
     */
    public static final long midgameAdSpinnerDisplayMs = (long) (1.5f * 1000f);

    public static final float midgameAdFlowInitialDelay = 2.0f;
    /**
     * 2.0 + 4.0 = 6.0 s, also unscaled.
     */
    public static final float midgameAdFlowMaxDelay = midgameAdFlowInitialDelay + 4.0f;

    /**
     * Slow is longer than fast, so a higher game speed shortens the flip; the constructor applies
     * both scales, while the segment value stays unscaled.
     */
    public static final DurationRange spadesFlipOverCardsRange = new DurationRange(1.0f, 0.6f, 0.4f);
    public static final float spadesFlipOverCardsSegment = 0.03f;

    public static final EnterHoldExitAnimationDurations userAlertAnimations = new EnterHoldExitAnimationDurations(0.5f, 2.0f, 0.5f);

    /**
     * Same as passing percentOfScale 1, so the result runs from 1.0 at speed 0 to 0.5 at speed 1.
     */
    public static float gameSpeedScale(float gameSpeed) {
        return gameSpeedScale(gameSpeed, 1.0f);
    }

    /**
     * Both inputs are clamped to 0–1; gameSpeed 0.6 with percentOfScale 0.5 gives 1 - 0.6 * 0.5 *
     * 0.5 = 0.85.
     */
    public static float gameSpeedScale(float gameSpeed, float percentOfScale) {
        // scale ranges from 1.0 (slowest) down to 0.5 (fastest, full percentOfScale)
        return 1f - Math.min(1f, Math.max(gameSpeed, 0f)) * .5f * Math.min(1f, Math.max(percentOfScale, 0f));
    }

    /**
     * Speed 0 gives 0.3 s, 0.5 gives 0.2 s and 1 gives 0.1 s between gameplay steps.
     */
    public static final DurationRange gameplayCadenceRange = new DurationRange(0.3f, 0.2f, 0.1f);
    public static float gameplayCadence(float gameSpeed) {
        return gameSpeedRange(gameplayCadenceRange, gameSpeed);
    }
}
