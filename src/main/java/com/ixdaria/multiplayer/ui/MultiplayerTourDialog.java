/*
 * A paged GameDialog. setup builds five title-and-text pages, inflates the layout, wires Skip and
 * Next, and draws the first page. showPage renders whichever page pageIndex points at: its title,
 * its text and an "n of m" counter. On the last page it also relabels Next as Done and hides Skip,
 * so pageIndex and the button listeners share one piece of state.
 */
package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.widget.TextView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.cardgame.ui.view.GameButton;

import org.apache.commons.lang3.StringUtils;

/**
 * The multiplayer tour, shown on the first visit to the multiplayer menu: a few pages on how
 * online play works, paged with Next and closed with Done or Skip.
 */
public class MultiplayerTourDialog extends GameDialog {

    /**
     * Each row is {title, text}: index 0 feeds the title view and index 1 feeds the text view.
     */
    private String[][] pages;
    /**
     * Zero-based and kept in the range 0 to pages.length - 1. Only the Next listener moves it
     * forward, and nothing moves it back.
     */
    private int pageIndex;

    public MultiplayerTourDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void setup() {
        super.setup();

        // The app group name, with its first letter upper-cased, is inserted into the first page's
        // text.
        String gameName = StringUtils.capitalize(AndroidUtils.getAppGroupName());
        pages = new String[][] {
                { "Welcome to Multiplayer", String.format("Play %s online with your friends and with players from around the world.", gameName) },
                { "Casual Games", "Pick a room, then take a free seat at a table, or create your own game and invite your friends to it. Empty seats can be filled by the computer." },
                { "Rated Games", "Get matched automatically with other players. Every rated game changes your rating, which you can follow in your account." },
                { "Tokens", "Each game costs a token. Used tokens come back over time, and you can get more whenever you like." },
                { "Friends and Chat", "Send friend requests to see when your friends are online and join their games. Chat with the players at your table, and please be kind." }
        };
        // Resetting here means every setup of this dialog starts on the first page.
        pageIndex = 0;

        setContentView(R.layout.multiplayer_tour_dialog);

        ((GameButton) findViewById(R.id.buttonTourSkip)).setOnClickListener(view -> dismiss());
        ((GameButton) findViewById(R.id.buttonTourNext)).setOnClickListener(view -> {
            // Before the last page, Next advances: with five pages, index 3 becomes 4. On index 4,
            // where the button reads Done, it dismisses the dialog instead.
            if (pageIndex < pages.length - 1) {
                pageIndex++;
                showPage();
            } else {
                dismiss();
            }
        });

        // Draws page 0 after the listeners are set. Without this call the views would keep their
        // layout text until the first tap on Next.
        showPage();
    }

    private void showPage() {
        ((TextView) findViewById(R.id.textViewTourTitle)).setText(pages[pageIndex][0]);
        ((TextView) findViewById(R.id.textViewTourText)).setText(pages[pageIndex][1]);
        ((TextView) findViewById(R.id.textViewTourPage)).setText(String.format("%d of %d", pageIndex + 1, pages.length));

        boolean lastPage = pageIndex == pages.length - 1;
        ((GameButton) findViewById(R.id.buttonTourNext)).setText(lastPage ? "Done" : "Next");
        // INVISIBLE, unlike GONE, keeps Skip's space in the layout, so the other views do not move
        // on the last page.
        findViewById(R.id.buttonTourSkip).setVisibility(lastPage ? android.view.View.INVISIBLE : android.view.View.VISIBLE);
    }
}
