/*
 * Builds and updates one row of the table list from the table_list_table layout: a number, a text
 * description of the game options, and four seat buttons. Each seat button asks the multiplayer
 * controller to join the row's current table at that seat's position. setTableInfo refreshes the
 * text and seats when the table data changes. Position, height and opacity are exposed for
 * arranging the rows, and canRemove reports when a row may be dropped.
 */
package com.ixdaria.multiplayer.ui.tablelist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdaria.cardgame.CardGameOptions;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDelegate;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.multiplayer.ui.R;

public class TableListTable
{
    MultiplayerController<?> multiplayerController;
    MultiplayerDelegate<?, ?> multiplayerDelegate;

    View tableView;
    TextView tableNumberTextView;
    TextView descriptionTextView;
    ViewGroup playerButtonContainer;

    TableInfo tableInfo;
    int position;                                         // position in list/height

    public TableListTable(ViewGroup parent)
    {
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        tableView = inflater.inflate(R.layout.table_list_table, parent, false);
        tableNumberTextView = tableView.findViewById(R.id.textViewTableNumber);
        descriptionTextView = tableView.findViewById(R.id.textViewDescription);
        playerButtonContainer = tableView.findViewById(R.id.playerButtonContainer);

        // the fourth button has a rounded corner on its upper right
        getPlayerButton(3).setRoundedTopRightCorner(true);

        for (int i = 0; i < 4; i++)
        {
            // Button index i is tied to the i-th PlayerPosition constant, the same mapping
            // setTableInfo uses through ordinal().
            final PlayerPosition position = PlayerPosition.values()[i];
            TableListPlayerButton button = getPlayerButton(i);
            // The lambda reads the tableInfo field at click time, so it joins the most recently
            // set table; setTableInfo must have run before a seat can be clicked.
            button.setOnClickListener(view -> multiplayerController.joinTable(tableInfo.getUuid(), position, false));
        }
    }

    /**
     * Set the current table information (i.e. the players might change)
     *
     * @param tableInfo info
     */
    public void setTableInfo(TableInfo tableInfo)
    {
        this.tableInfo = tableInfo;
        // For a display ID of 12, the label reads "#12".
        tableNumberTextView.setText("#" + Integer.toString(this.tableInfo.getDisplayId()));

        // create a game options instance to use its toString()
        CardGameOptions options = multiplayerDelegate.createGameOptions(this.tableInfo.getOptions());
        descriptionTextView.setText(options.toString());

        // update all the buttons
        for (PlayerPosition pos : PlayerPosition.values())
            getPlayerButton(pos.ordinal()).setPlayerInfo(tableInfo.getPlayerForPosition(pos));
    }

    public void setPosition(int position)
    {
        this.position = position;
        // Only a row attached to a parent triggers a relayout; a detached row just stores the
        // value.
        if ((tableView.getParent() != null))
            tableView.getParent().requestLayout();
    }

    public int getPosition()
    {
        return position;
    }

    public int getHeight()
    {
        // Returns the declared layout height, not the measured one, so a MATCH_PARENT or
        // WRAP_CONTENT setting yields that negative constant.
        return tableView.getLayoutParams().height;
    }

    public void setOpacity(float opacity)
    {
        tableView.setAlpha(opacity);
    }

    public float getOpacity()
    {
        return tableView.getAlpha();
    }

    public boolean canRemove()
    {
        // this instance can be removed when the table is no longer visible or available
        // and the opacity is 0
        return ((tableInfo.isVisible() && tableInfo.isAvailable()) || getOpacity() != 0) ? false : true;
    }

    public View getTableView()
    {
        return tableView;
    }

    public TableInfo getTableInfo()
    {
        return tableInfo;
    }

    protected TableListPlayerButton getPlayerButton(int position)
    {
        return (TableListPlayerButton)playerButtonContainer.getChildAt(position);
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController)
    {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerDelegate(MultiplayerDelegate<?, ?> multiplayerDelegate)
    {
        this.multiplayerDelegate = multiplayerDelegate;
    }
}
