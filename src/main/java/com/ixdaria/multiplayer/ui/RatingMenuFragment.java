/*
 * A menu fragment that asks for an AccountService at construction. onViewCreated sets the chart's
 * placeholder and marker and shows the last known rating. Each onResume requests the rating report
 * again: on success showReport turns it into chart entries and rating text, and on failure both
 * views get error text. showRating is shared by the first display and the report path, and it and
 * showReport both skip their work when the view is already gone.
 */
package com.ixdaria.multiplayer.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.model.UserRating;
import com.ixdaria.android.Resources;
import com.ixdaria.dependencies.DependencyInjector;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The user's rating and its history as a line chart: the account server's rating report
 * {ratings: [{date (epoch ms), rating}], currentRating}, one entry per rated game, x = date and
 * y = rating. The latest entry is highlighted with RatingChartMarker; a tap highlights another.
 */
public class RatingMenuFragment extends MultiplayerMenuFragment {

    /**
     * Protected so subclasses can use it; it is filled through setAccountService.
     */
    protected AccountService accountService;

    public RatingMenuFragment() {
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
    }

    @Override
    public int getLayoutId() {
        return R.layout.multiplayer_rating_fragment;
    }

    @Override
    public String getTitle() {
        return "Rating";
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LineChart chart = view.findViewById(R.id.ratingChart);
        // The chart shows this text while it has no data, until showReport or onFailure replaces
        // it.
        chart.setNoDataText("Loading…");
        chart.setMarker(new RatingChartMarker());

        // The last rating known, until the report comes.
        UserRating userRating = accountService.getCurrentUserRating();
        // A missing or unrated rating becomes 0, which showRating displays as "Unrated".
        showRating((userRating != null && !userRating.isUnrated()) ? userRating.getRating() : 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The report is requested on every resume, so returning to the screen refreshes the
        // history. The reply can arrive after the view is destroyed, which is why both handlers
        // check getView.
        accountService.requestUserRatingReport(new AccountService.RequestUserRatingReportCompletionHandler() {
            @Override
            public void onSuccess(Map<String, Object> userRatingReport) {
                showReport(userRatingReport);
            }

            @Override
            public void onFailure() {
                // This is null when the failure arrives after the view was destroyed; there is
                // then nothing to update.
                View view = getView();
                if (view != null) {
                    ((LineChart) view.findViewById(R.id.ratingChart)).setNoDataText("Your rating history could not be loaded.");
                    ((TextView) view.findViewById(R.id.textViewRatingInfo)).setText("Please check your connection and try again.");
                }
            }
        });
    }

    protected void showReport(Map<String, Object> report) {
        View view = getView();
        if (view == null) {
            return;
        }

        // Malformed items are skipped rather than failing the whole report: an item that is not a
        // Map, or whose date or rating is not a Number. For example, {date: <epoch ms>, rating:
        // 1512} becomes an Entry with x set to the date as a float and y = 1512.
        List<Entry> entries = new ArrayList<>();
        Object ratings = report.get("ratings");
        if (ratings instanceof List) {
            for (Object item : (List<?>) ratings) {
                if (item instanceof Map) {
                    Object date = ((Map<?, ?>) item).get("date");
                    Object rating = ((Map<?, ?>) item).get("rating");
                    if (date instanceof Number && rating instanceof Number) {
                        entries.add(new Entry(((Number) date).floatValue(), ((Number) rating).floatValue()));
                    }
                }
            }
        }

        Object currentRating = report.get("currentRating");
        // The rating is the report's currentRating when it is numeric. Otherwise it is the last
        // entry's y, truncated by the int cast (1512.6 becomes 1512), and 0 when there are no
        // entries.
        int rating = (currentRating instanceof Number) ? ((Number) currentRating).intValue()
                : entries.isEmpty() ? 0 : (int) entries.get(entries.size() - 1).getY();
        showRating(rating);

        LineChart chart = view.findViewById(R.id.ratingChart);
        TextView infoTextView = view.findViewById(R.id.textViewRatingInfo);

        // Clearing the data lets the chart show its no-data text in place of any earlier chart.
        if (entries.isEmpty()) {
            chart.setNoDataText("No rated games yet.");
            chart.setData(null);
            infoTextView.setText("Play rated games to earn a rating.");
            return;
        }

        LineDataSet dataSet = new LineDataSet(entries, "Rating");
        dataSet.setColor(Resources.color(R.color.green));
        dataSet.setLineWidth(2f);
        chart.setData(new LineData(dataSet));

        // The data set keeps its entries in date order: the last one is the latest game.
        Entry latest = dataSet.getEntryForIndex(dataSet.getEntryCount() - 1);
        // Highlights the latest entry in data set 0, so the RatingChartMarker is already visible
        // when the chart first shows.
        chart.highlightValue(latest.getX(), 0);

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // The earliest entry's x is turned back into a long of epoch milliseconds and formatted as
        // a medium date for the "since" text.
        String since = dateFormat.format(new Date((long) dataSet.getEntryForIndex(0).getX()));
        // One entry reads "1 rated game since …"; three entries read "3 rated games since …".
        infoTextView.setText(String.format("%d rated game%s since %s", entries.size(), (entries.size() == 1) ? "" : "s", since));
    }

    protected void showRating(int rating) {
        View view = getView();
        if (view != null) {
            TextView ratingTextView = view.findViewById(R.id.textViewRating);
            // Only a positive rating is shown as a number; 0 or less reads "Unrated".
            ratingTextView.setText((rating > 0) ? "Rating: " + rating : "Rating: Unrated");
        }
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }
}
