package com.ixdaria.android.view.debug;

import java.util.Arrays;
import java.util.List;

/**
 * One wrapped row of debug items, with an optional inline title shown before them.
 */
public class DebugFlowRow {

    private final String title;
    private final List<DebugItem> items;

    /**
     * A null or empty title shows no label.
     */
    public DebugFlowRow(String title, DebugItem... items) {
        this.title = title;
        // Fixed-size view of the varargs array, like DebugSection's rows.
        this.items = Arrays.asList(items);
    }

    public String getTitle() {
        return title;
    }

    public List<DebugItem> getItems() {
        return items;
    }
}
