/*
 * Pairs a section title with its rows. Arrays.asList gives a fixed-size list backed by the varargs
 * array.
 */
package com.ixdaria.android.view.debug;

import java.util.Arrays;
import java.util.List;

public class DebugSection {

    private final String title;
    private final List<DebugFlowRow> rows;

    public DebugSection(String title, DebugFlowRow... rows) {
        this.title = title;
        this.rows = Arrays.asList(rows);
    }

    public String getTitle() {
        return title;
    }

    public List<DebugFlowRow> getRows() {
        return rows;
    }
}
