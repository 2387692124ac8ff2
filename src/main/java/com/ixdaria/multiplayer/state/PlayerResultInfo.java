/*
 * Holds one player's result from a finished game. It is filled only by fromJson, from the keys
 * wonGame, player, completeGameBonus, preBonusRatingChange and completeGameBonusAmount.
 */
package com.ixdaria.multiplayer.state;

import com.janoside.json.JsonObject;

public class PlayerResultInfo {
    private boolean wonGame;
    private PlayerInfo playerInfo;
    private boolean completeGameBonus;
    private int preBonusRatingChange;
    private int completeGameBonusAmount;

    /**
     * The nested "player" object is parsed by PlayerInfo.fromJson. The class has no setters, so
     * this is the only place the fields receive values.
     */
    public static PlayerResultInfo fromJson(JsonObject json) {
        PlayerResultInfo result = new PlayerResultInfo();

        result.wonGame = json.getBoolean("wonGame");
        result.playerInfo = PlayerInfo.fromJson(json.getJsonObject("player"));
        result.completeGameBonus = json.getBoolean("completeGameBonus");
        result.preBonusRatingChange = json.getInt("preBonusRatingChange");
        result.completeGameBonusAmount = json.getInt("completeGameBonusAmount");

        return result;
    }

    public boolean isWonGame() {
        return wonGame;
    }

    public PlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    public boolean isCompleteGameBonus() {
        return completeGameBonus;
    }

    public int getPreBonusRatingChange() {
        return preBonusRatingChange;
    }

    public int getCompleteGameBonusAmount() {
        return completeGameBonusAmount;
    }
}
