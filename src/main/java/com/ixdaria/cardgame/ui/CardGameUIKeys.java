/*
 * String constants naming stored flags for setup flow, AI messages, AI upgrade and the
 * expert-level lock. Each value equals its constant's name without the Key suffix.
 */
package com.ixdaria.cardgame.ui;

public class CardGameUIKeys {
    public static final String NeedsSinglePlayerSetupFlowKey = "NeedsSinglePlayerSetupFlow";

    public static final String NeedsShowNewPlayerAIMessagesKey = "NeedsShowNewPlayerAIMessages";
    public static final String NeedsShowUpgradeAIMessagesKey = "NeedsShowUpgradeAIMessages";
    public static final String NeedsSinglePlayerAIUpgradeFlowKey = "NeedsSinglePlayerAIUpgradeFlow";

    public static final String ExpertAILevelLockedKey = "ExpertAILevelLocked";
    public static final String UnlockExpertWinsRemainingKey = "UnlockExpertWinsRemaining";
}
