/*
 * Builds the multiplayer game from a received game-state payload. The payload bytes are read as
 * UTF-8 JSON, deserialized into a CardGame, stored in the controller, wired to the delegate and
 * notification center, and then started. If a game already exists, the message is logged, reported
 * to Crashlytics when active, and ignored.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.multiplayer.GameMessage;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.Charset;

public class GameStateMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {

        if (this.multiplayerState.getGame() != null) {

            this.logger.warn("Received game state when game already exists");

            if (AndroidUtils.isCrashlyticsActive()) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Received game state when game already exists"));
            }

            return;
        }

        String json = new String(message.getPayload(), Charset.forName("UTF-8"));
        CardGame game = (CardGame)multiplayerDelegate.createGameSerializer().deserialize(json);

        this.multiplayerController.setGame(game);

        // Wiring comes before startNewGame, so the game has its delegate and notification center
        // when it starts.
        game.setCardGameDelegate(this.multiplayerDelegate);
        game.setNotificationCenter(this.notificationCenter);

        this.multiplayerDelegate.startNewGame(game);
    }

    @Override
    public boolean handleMessagesInBackground() {
        return true;
    }
}
