package com.ixdaria.euchre.cardgame.ui.scenecontrollers;

import com.ixdaria.android.Resources;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.ui.scenecontrollers.ScoreDisplayController;
import com.ixdaria.cardgame.ui.sceneobjects.OnTableScore;
import com.ixdaria.euchre.R;

/**
 * Fills one seat's table score from the current Euchre hand. While the hand is in play, the trump
 * caller and a loner's partner get special displays. Once handOver() is true, they get the plain
 * trick count like every other seat.
 */
public class EuchreScoreDisplayController extends ScoreDisplayController<EuchreGame>
{
    public void updateScore(Player player, CardGameHand<?,?>hand, OnTableScore score)
    {
        // A null hand casts to null here, and is only dereferenced after the hand != null tests
        // below.
        EuchreHand euchreHand = (EuchreHand)hand;

        //
        //  If the partner of this player is going alone, this player sits out.  Otherwise the trump
        //  player's trick count is shown next to the trump suit.
        //
        if ((hand != null) && (euchreHand).isSolo() && (euchreHand).getTrumpPlayer() == (euchreHand).getGame().partnerForPlayer(player) && !(euchreHand).handOver())
        {
            //
            //  The trump player is going alone, so while the hand is in play their partner shows "-"
            //  instead of a trick count.
            //
            score.setScore("-");
            score.setRightSuit(Suit.None);
        }
        else if ((hand != null) && (player != null) && ((euchreHand).getTrumpPlayer() == player) && !(euchreHand).handOver())
        {
            //
            //  The player called trump: show the trick count on the left and the trump suit on the right,
            //  coloured differently for a loner.
            //
            score.setScore("");
            // Shows this player's own trick count, not the team's.
            score.setLeftScore(Integer.toString(hand.getTricksWonCountForPlayer(player)));
            score.setRightSuit((euchreHand).getTrumpSuit());
            // A loner call uses its own colour, so it can be told apart from an ordinary trump
            // call.
            score.setRightSuitColor(Resources.color(((euchreHand).isSolo()) ? R.color.trump_loner_color : R.color.trump_color));
        }
        else if ((hand != null) && (player != null))
        {
            //
            //  Any other player: display the current number of tricks won.
            //
            score.setLeftScore("");
            score.setScore(Integer.toString(hand.getTricksWonCountForPlayer(player)));
            score.setRightSuit(Suit.None);
        }
        else
        {
            //
            //  Otherwise, there's no hand or player and we should remove any pending scores.
            //
            score.setLeftScore("");
            score.setScore("");
            score.setRightSuit(Suit.None);
        }
    }
}
