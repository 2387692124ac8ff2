/*
 * At game start this caches two analytics events. One records the rule and AI options; the other
 * records the display settings. Both are tagged with the single- or multiplayer context and with
 * matchmaking.
 */
package com.ixdaria.euchre.cardgame.ui.notifications.handlers;

import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.ui.notifications.handlers.GameDidStartNotificationHandler;

import java.util.HashMap;

public class EuchreGameDidStartNotificationHandler extends GameDidStartNotificationHandler<EuchreGame> {

    @Override
    protected void trackGameOptionsUsed(EuchreGame game) {
        final int difficulty = game.getOptions().getAiLevel().intValue();
        final boolean autoplay = this.appKeyValueStore.getBoolean("ASAutoplayKey");
        // Speed is scaled by 10 and truncated by the int cast, so a speed of 0.5 reports "5" and
        // 0.75 reports "7".
        final int gamespeed = (int)(game.getOptions().getGameSpeed() * 10);
        final boolean stickTheDealer = game.getOptions().isStickTheDealer();
        final boolean canadianLoner = game.getOptions().isCanadianLoner();
        final int tapToPlayOptionValue = this.appKeyValueStore.getInt("ASTapToPlayOptionKey");

        HashMap<String, Object> gameplayOptions = new HashMap<String, Object>() {{
            // Multiplayer games report "NA" in place of the AI level.
            this.put("AILevel", game.isMultiplayer() ? "NA" : Integer.toString(difficulty));
            this.put("StickTheDealer", stickTheDealer ? "yes" : "no");
            this.put("CanadianLoner", canadianLoner ? "yes" : "no");
            this.put("Context", game.isMultiplayer() ? "Multiplayer" : "Singleplayer");
            // This is "yes" only when the game is multiplayer and the multiplayer state reports
            // matchmaking; every singleplayer game reports "no".
            this.put("Matchmaking", (game.isMultiplayer() && multiplayerState.isMatchmaking()) ? "yes" : "no");
        }};

        analytics.cacheEvent("Options/GameStartedWithGameplayOptions", gameplayOptions);

        HashMap<String, Object> displayOptions = new HashMap<String, Object>() {{
            this.put("Autoplay", autoplay ? "yes" : "no");
            this.put("Speed", Integer.toString(gamespeed));
            // Only a stored value of 0 reports "double"; every other value reports "single".
            this.put("TapToPlay", tapToPlayOptionValue == 0 ? "double" : "single");
            this.put("Context", game.isMultiplayer() ? "Multiplayer" : "Singleplayer");
            this.put("Matchmaking", (game.isMultiplayer() && multiplayerState.isMatchmaking()) ? "yes" : "no");
        }};

        analytics.cacheEvent("Options/GameStartedWithDisplayOptions", displayOptions);
    }
}
