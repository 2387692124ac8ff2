/*
 * Lists count sections built in createCustomSections and redraws them in showSections each time
 * the screen resumes. Each section becomes a title, a header row and one row per StatisticsValue;
 * valueFor fills its two columns by summing the store's counts for the row's keys, once for
 * single-player and once for online. Rows with a note get asterisk marks, and the notes are listed
 * beneath their section. The store arrives through setStatisticsStore after the constructor asks
 * the injector for it; until then every count reads 0.
 */
package com.ixdaria.cardgame.ui.statistics;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixdaria.android.SafeArea;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.cardgame.statistics.CardGameStatisticsKeys;
import com.ixdaria.cardgame.statistics.StatisticsTracker;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The statistics screen: sections of counts, each row with its single-player and its online
 * count, read from the "StatisticsStore". Games add their sections in createCustomSections.
 */
public class StatisticsActivity extends AstarActivity {

    /**
     * A titled group of rows; values are StatisticsValue objects.
     */
    public static class StatisticsSection {
        private final String title;
        /**
         * A raw list: showSections casts each element to StatisticsValue, so any other element
         * type throws ClassCastException when the screen is drawn.
         */
        private final List values;

        public StatisticsSection(String title, List values) {
            this.title = title;
            this.values = values;
        }

        public String getTitle() {
            return title;
        }

        public List getValues() {
            return values;
        }
    }

    /**
     * One row: the sum of the counts of its keys (one key, or all of a section for its total),
     * with an optional explanatory note.
     */
    public static class StatisticsValue {
        private final String label;
        /**
         * The stored counts whose sum this row shows; a plain row has one key, and the Total row
         * holds every key of its section.
         */
        private final List<String> keys;
        private final String note;

        public StatisticsValue(String label, List<String> keys, String note) {
            this.label = label;
            this.keys = keys;
            this.note = note;
        }

        public String getLabel() {
            return label;
        }

        public List<String> getKeys() {
            return keys;
        }

        public String getNote() {
            return note;
        }
    }

    /**
     * Stays null until injected; valueFor then returns 0 for every row instead of failing.
     */
    private StatisticsTracker.StatisticsStore statisticsStore;

    public StatisticsActivity() {
        // Asks for the registered "StatisticsStore", which the injector hands over through
        // setStatisticsStore.
        DependencyInjector.requestInjection(this, "StatisticsStore", "statisticsStore");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Statistics");
        }
        setContentView(R.layout.cardgame_statistics_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume, so counts from a game played meanwhile show.
        showSections(createCustomSections());
    }

    /**
     * The sections shown, in order. The base gives Games, Hands and Tricks; the list is mutable
     * so subclasses add theirs.
     */
    protected List<StatisticsSection> createCustomSections() {
        List<StatisticsSection> sections = new ArrayList<>();
        // Shared by all three sections; label i names key i, so Won pairs with the won key and
        // Lost with the lost key.
        List<String> wonLost = Arrays.asList("Won", "Lost");

        sections.add(createTotalledStatisticsSection("Games",
                Arrays.asList(CardGameStatisticsKeys.GamesWonStatsKey, CardGameStatisticsKeys.GamesLostStatsKey), wonLost, null));
        sections.add(createTotalledStatisticsSection("Hands",
                Arrays.asList(CardGameStatisticsKeys.HandsWonStatsKey, CardGameStatisticsKeys.HandsLostStatsKey), wonLost, null));
        sections.add(createTotalledStatisticsSection("Tricks",
                Arrays.asList(CardGameStatisticsKeys.TricksWonStatsKey, CardGameStatisticsKeys.TricksLostStatsKey), wonLost, null));

        return sections;
    }

    /**
     * One row per key with the matching label (and note, if notes is given), then a "Total" row
     * summing them all.
     */
    protected StatisticsSection createTotalledStatisticsSection(String title, List<String> keys, List<String> labels, List<String> notes) {
        List<StatisticsValue> values = new ArrayList<>();

        // labels needs at least as many entries as keys, or labels.get throws. notes may be null
        // or shorter; e.g. keys [won, lost] with notes ["x"] gives the Won row note "x" and the
        // Lost row none.
        for (int i = 0; i < keys.size(); i++) {
            String note = ((notes != null) && (i < notes.size())) ? notes.get(i) : null;
            values.add(createStatisticsValue(labels.get(i), keys.get(i), note));
        }

        // Gets its own copy of keys, so the caller's list can change later without changing this
        // row.
        values.add(new StatisticsValue("Total", new ArrayList<>(keys), null));

        return new StatisticsSection(title, values);
    }

    protected StatisticsValue createStatisticsValue(String label, String key, String note) {
        return new StatisticsValue(label, Collections.singletonList(key), note);
    }

    protected int valueFor(StatisticsValue value, boolean multiplayer) {
        // Sums the mode's count for each key; e.g. a Total row with Won 3 and Lost 5 in
        // single-player shows 8.
        int sum = 0;

        if (statisticsStore != null) {
            for (String key : value.getKeys()) {
                sum += statisticsStore.getValue(key, multiplayer);
            }
        }

        return sum;
    }

    private void showSections(List<StatisticsSection> sections) {
        LinearLayout container = findViewById(R.id.statisticsContainer);
        // Clears the previous draw first, since this runs on every resume and would otherwise
        // stack duplicate sections.
        container.removeAllViews();

        for (StatisticsSection section : sections) {
            TextView title = createText(section.getTitle(), 18, true, Gravity.START);
            title.setPadding(0, dp(16), 0, dp(4));
            container.addView(title);

            container.addView(createRow("", "Single Player", "Online", true));

            // Note marks restart in each section: the first noted row gets "*", the second "**",
            // and the footnotes below repeat the same marks in the same order.
            List<String> notes = new ArrayList<>();
            for (Object object : section.getValues()) {
                StatisticsValue value = (StatisticsValue) object;

                String label = value.getLabel();
                if (value.getNote() != null) {
                    notes.add(value.getNote());
                    label = label + " " + asterisks(notes.size());
                }

                container.addView(createRow(label,
                        Integer.toString(valueFor(value, false)),
                        Integer.toString(valueFor(value, true)),
                        "Total".equals(value.getLabel())));
            }

            for (int i = 0; i < notes.size(); i++) {
                TextView note = createText(asterisks(i + 1) + " " + notes.get(i), 12, false, Gravity.START);
                note.setPadding(0, dp(4), 0, 0);
                container.addView(note);
            }
        }
    }

    private LinearLayout createRow(String label, String singlePlayer, String multiplayer, boolean bold) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(2), 0, dp(2));

        // Weights 2:1:1 with zero widths split the row so the label takes half and each count
        // column a quarter, right-aligned.
        row.addView(createText(label, 16, bold, Gravity.START), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
        row.addView(createText(singlePlayer, 16, bold, Gravity.END), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(createText(multiplayer, 16, bold, Gravity.END), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        return row;
    }

    private TextView createText(String text, int sizeSp, boolean bold, int gravity) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setGravity(gravity);
        if (bold) {
            // Keeps the current typeface and adds bold to it.
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }

        return textView;
    }

    private int dp(int dp) {
        // Scales by the display density and truncates to whole pixels; e.g. 16 dp at density 2.0
        // gives 32 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private static String asterisks(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append('*');
        }

        return builder.toString();
    }

    @Override
    protected void applyInsets(SafeArea safeArea) {
        super.applyInsets(safeArea);

        // Pads the scroll view by the safe-area insets so the rows stay clear of system bars and
        // cutouts; nothing happens before the layout exists.
        ScrollView scrollView = findViewById(R.id.statisticsScrollView);
        if ((safeArea != null) && (scrollView != null)) {
            LayoutUtils.applyPaddingIfChanged(scrollView, safeArea.getInsetsPx());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setStatisticsStore(StatisticsTracker.StatisticsStore statisticsStore) {
        this.statisticsStore = statisticsStore;
    }
}
