/*
 * Holds mutable static switches for debugging AI chat messages and matchmaking, all off by
 * default, plus a fixed list of sample matchmaking results. None of the fields is final, so any
 * code can change the flags or the list at run time.
 */
package com.ixdaria.cardgame.ui;

import com.ixdaria.android.AndroidUtils;
import com.janoside.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class CardGameUIDebugConstants {
    //Set this to true to always send AI chat messages
    public static boolean AlwaysSendAIChatMessages = false;

    public static boolean AIChatMessagesWithSubstitutionsOnly = false;

    public static boolean IncludeAIMessagesProbabilitiesInLog = false;

    public static boolean Send5xAIChatMessages = false;

    //Set this to true to fake matchmaking in single player mode
    public static boolean FakeMultiplayerMatchmakingInSinglePlayer = false;

    /**
     * Built with double-brace initialization: an anonymous ArrayList subclass fills itself in its
     * instance initializer. It holds four results, two won with rating changes 8 and 9 and two
     * lost with -10 and -8.
     */
    public static List<JsonObject> MatchmakingPlayerResults = new ArrayList<JsonObject>() {{
        // Each result nests a player object with userId, clientUuid, name and rating, and the
        // names grow in length from entry to entry.
        add(new JsonObject()
                .put("preBonusRatingChange", 8)
                .put("completeGameBonus", false)
                .put("completeGameBonusAmount", 0)
                .put("wonGame", true)
                .put("player", new JsonObject()
                        .put("userId", 1)
                        .put("clientUuid", "abc123")
                        .put("name", "Player 1 Name")
                        .put("rating", 1234)
                )
        );
        add(new JsonObject()
                .put("preBonusRatingChange", 9)
                .put("completeGameBonus", false)
                .put("completeGameBonusAmount", 0)
                .put("wonGame", true)
                .put("player", new JsonObject()
                        .put("userId", 2)
                        .put("clientUuid", "def123")
                        .put("name", "Long Player 2 Name")
                        .put("rating", 123)
                )
        );
        add(new JsonObject()
                .put("preBonusRatingChange", -10)
                .put("completeGameBonus", false)
                .put("completeGameBonusAmount", 0)
                .put("wonGame", false)
                .put("player", new JsonObject()
                        .put("userId", 3)
                        .put("clientUuid", "ghi123")
                        .put("name", "Really Long Player 3 Name")
                        .put("rating", 3175)
                )
        );
        // Only this entry has a complete-game bonus, with amount 2. Its clientUuid is read from
        // AndroidUtils.getAppUuid() when the class is initialized, rather than being a fixed
        // string like the others.
        add(new JsonObject()
                .put("preBonusRatingChange", -8)
                .put("completeGameBonus", true)
                .put("completeGameBonusAmount", 2)
                .put("wonGame", false)
                .put("player", new JsonObject()
                        .put("userId", 4)
                        .put("clientUuid", AndroidUtils.getAppUuid())
                        .put("name", "P4")
                        .put("rating", 2259)
                )
        );
    }};
}
