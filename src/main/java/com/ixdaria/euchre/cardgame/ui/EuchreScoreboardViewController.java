/*
 * Shows two team scores on a scoreboard inflated from the euchre_scoreboard layout.
 * updateScoreboard takes the blue score from the South player and the red score from the West
 * player, and treats each as that team's score.
 */
package com.ixdaria.euchre.cardgame.ui;

import android.widget.TextView;

import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.ui.viewcontrollers.ScoreboardViewController;
import com.ixdaria.euchre.R;
import com.ixdaria.games.state.PlayerPosition;

public class EuchreScoreboardViewController extends ScoreboardViewController<EuchreGame> {

    private TextView redScoreTextView;
    private TextView blueScoreTextView;

    public EuchreScoreboardViewController() {
        super(R.layout.euchre_scoreboard);
    }

    // ScoreboardViewController implementation

    @Override
    public void updateScoreboard(EuchreGame game) {
        Player bluePlayer = game.playerWithPosition(PlayerPosition.South);
        Player redPlayer = game.playerWithPosition(PlayerPosition.West);

        int blueScoreValue = game.scoreForPlayer(bluePlayer);
        int redScoreValue = game.scoreForPlayer(redPlayer);

        blueScoreTextView.setText(Integer.toString(blueScoreValue));
        redScoreTextView.setText(Integer.toString(redScoreValue));
    }

    @Override
    public void resetScoreboard() {
        blueScoreTextView.setText("0");
        redScoreTextView.setText("0");
    }

    @Override
    protected void onViewInitialized() {
        // Binds both score views before the superclass step; updateScoreboard and resetScoreboard
        // need these fields to be set.
        redScoreTextView = (TextView)rootView.findViewById(R.id.red_score_text_view);
        blueScoreTextView = (TextView)rootView.findViewById(R.id.blue_score_text_view);
        super.onViewInitialized();
    }
}
