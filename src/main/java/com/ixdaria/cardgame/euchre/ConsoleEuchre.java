/*
 * Runs a 10,000-game simulation with four identically configured expert AI players and prints a
 * running tally after each game. A notification center is registered with the dependency injector
 * before any player or game is built. Each pass seats the same four Player objects in a new
 * EuchreGame, starts it with startGame, and then asks whether either of two tracked players ended
 * on the winning team.
 */
package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.util.Arrays;
import java.util.List;

public class ConsoleEuchre {

    public ConsoleEuchre() {
        
    }
    
    public static void main(String[] args) {

        SequentialNotifyingNotificationCenter notificationCenter = new SequentialNotifyingNotificationCenter();
        DependencyInjector.registerObject(notificationCenter, "NotificationCenter");
        
        EuchreAIEngine newPlayer1AI = new EuchreAIEngine();
        newPlayer1AI.setTrumpCallStrategy(EuchreTrumpCallStrategy.Aggressive);
        newPlayer1AI.setAiLevel(AiLevel.Expert);
        
        Player p1 = new CardGameAIPlayer(newPlayer1AI);
        p1.setName("Player 1");
        
        EuchreAIEngine newPlayer2AI = new EuchreAIEngine();
        newPlayer2AI.setTrumpCallStrategy(EuchreTrumpCallStrategy.Aggressive);
        newPlayer2AI.setAiLevel(AiLevel.Expert);
        
        Player p2 = new CardGameAIPlayer(newPlayer2AI);
        p2.setName("Player 2");
        
        EuchreAIEngine newPlayer3AI = new EuchreAIEngine();
        newPlayer3AI.setTrumpCallStrategy(EuchreTrumpCallStrategy.Aggressive);
        newPlayer3AI.setAiLevel(AiLevel.Expert);
        
        Player p3 = new CardGameAIPlayer(newPlayer3AI);
        p3.setName("Player 3");

        EuchreAIEngine newPlayer4AI = new EuchreAIEngine();
        newPlayer4AI.setTrumpCallStrategy(EuchreTrumpCallStrategy.Aggressive);
        newPlayer4AI.setAiLevel(AiLevel.Expert);
        
        Player p4 = new CardGameAIPlayer(newPlayer4AI);
        p4.setName("Player 4");
        
        EuchreGameOptions gameOptions = new EuchreGameOptions();
        gameOptions.setAiLevel(AiLevel.Expert);
        
        int wonGames = 0;
        int lostGames = 0;
        
        // Even passes seat Player 1 first. Odd passes rotate everyone one seat, so Player 1 sits
        // last. In both orders Player 1 and Player 2 land on seats of opposite parity, so they are
        // always on opposing teams.
        for (int i = 0; i < 10000; i++) {
            List<Player> players;
            
            if (i % 2 == 0) {
                players = Arrays.asList(p1, p2, p3, p4);
            } else {
                players = Arrays.asList(p2, p3, p4, p1);
            }
            
            EuchreGame game = new EuchreGame(players, gameOptions);
            game.startGame();
            
            // wonGames counts wins for Player 1's team and lostGames counts wins for Player 2's
            // team. Those teams oppose each other and only one team is ever returned as the
            // winner, so a game is counted at most once.
            if (game.playerDidWin(p1)) {
                wonGames++;
            }

            if (game.playerDidWin(p2)) {
                lostGames++;
            }
            
            System.out.println("score new " + wonGames + " old " + lostGames);
        }

    }
}
