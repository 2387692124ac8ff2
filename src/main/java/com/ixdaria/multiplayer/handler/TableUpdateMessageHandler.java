/*
 * Applies table updates from messages. Tables in the current room are queued and passed to the
 * controller as one batch on the main thread. A table whose uuid matches the current table goes
 * straight to the controller. The two checks are independent, so one message can trigger both.
 */
package com.ixdaria.multiplayer.handler;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.state.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableUpdateMessageHandler extends MessageHandler {

    private List<TableInfo> tablesToUpdate;
    /**
     * Non-null while a flush is posted; tables queued before it runs join the same batch.
     */
    private Handler tableUpdateTimer;

    public TableUpdateMessageHandler() {
        // Synchronized because handle adds to it while updateTables reads and clears it on the
        // main looper.
        this.tablesToUpdate = Collections.synchronizedList(new ArrayList<>());
    }

    @Override
    public void handle(GameMessage message) {

        TableInfo table = messageUtils.getTableInfoFromMessage(message);

        if (this.multiplayerState.getCurrentRoom() != null) {

            if (table.getRoomUniqueId().equals(this.multiplayerState.getCurrentRoom().getUniqueId())) {

                // collected tables are passed to the controller together on the main thread
                this.tablesToUpdate.add(table);

                if (this.tableUpdateTimer == null) {

                    this.tableUpdateTimer = new Handler(Looper.getMainLooper());
                    // A zero delay still queues the flush on the main looper rather than running
                    // it immediately.
                    this.tableUpdateTimer.postDelayed(this::updateTables, 0);
                }
            }
        }

        TableInfo currentTable = this.multiplayerState.getCurrentTable();

        if (currentTable != null) {

            if (table.getUuid().equals(currentTable.getUuid())) {
                multiplayerController.updateCurrentTable(table);
            }
        }
    }

    private void updateTables() {

        // The timer is cleared first, so a table arriving after this point schedules a new flush.
        this.tableUpdateTimer.removeCallbacksAndMessages(null);
        this.tableUpdateTimer = null;

        multiplayerController.updateCurrentRoomTables(this.tablesToUpdate);

        this.tablesToUpdate.clear();
    }

    @Override
    public boolean handleMessagesInBackground() {
        return true;
    }
}
