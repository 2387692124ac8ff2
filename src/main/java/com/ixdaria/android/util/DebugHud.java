package com.ixdaria.android.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.dependencies.DependencyInjector;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug HUD overlay — a small panel shown at the bottom-start of the resumed
 * Activity, listing memory figures, optional leak counts and keyed value rows
 * grouped into sections.
 *
 * <h2>Two kinds of value</h2>
 * <ul>
 *   <li><b>Plain rows</b> ({@code timed=false}) — the text is shown as is.</li>
 *   <li><b>Timed rows</b> ({@link #setValue}, {@link #lapStart} / {@link #lapEnd}) —
 *       a left {@code key(set-count):} part, dot leaders, and a right
 *       {@code text (m:ss)} part showing the time since the last set.</li>
 * </ul>
 *
 * <p>All public static calls are safe from any thread — they are marshalled onto
 * the UI thread internally — and do nothing until the HUD instance exists.
 *
 * <pre>
 *   DebugHud.lapStart("doMethod:update");
 *   // ... the work ...
 *   DebugHud.lapEnd("doMethod:update", "game");
 * </pre>
 */
public final class DebugHud implements Application.ActivityLifecycleCallbacks {

    // ---------------------------------------------------------------------
    // Static flags / knobs.
    // ---------------------------------------------------------------------

    /** Show the gameplay timing block. */
    public static boolean ShowGameplayTiming = true;
    /** Show the memory summary (PSS, Graphics, Java heap, Native heap). */
    public static boolean ShowMemorySummary  = true;
    /** Show the GL summary block. */
    public static boolean ShowGlSummary      = true;
    /** Show the live-instance leak block (WebViews, Activities, Bitmaps). */
    public static boolean ShowLeaks          = false;
    /** Show the ad-load/show timing block. */
    public static boolean ShowAdLoadsAndShows = false;
    /** Show the game notification timing block. */
    public static boolean ShowGameNotificationTiming = false;

    /** Period of the refresh loop in ms (also the provider tick rate). */
    public static long RefreshPeriodMs = 100;
    /** Min ms between memory re-collections. */
    public static long MemoryCollectPeriodMs = 1_000;

    // Section IDs.
    private static final String SectionMemorySummary  = "memory_summary";
    private static final String SectionLeaks          = "leaks";

    // ---------------------------------------------------------------------
    // Internal field types
    // ---------------------------------------------------------------------

	/** One value line. */
	private static final class Row
	{
		String key;        // stable identifier; also the start of the left part ("key(n):")
		String text;       // the displayed value
		int    color;
		long   lastSetMs;  // SystemClock.elapsedRealtime() of the latest set
		int    setCount;   // times this key has been set as a timed row
		boolean timed;     // timed rows show set count, leaders and elapsed time

		TextView view;     // cached view (valid while attached to a panel)
	}

    private static final class Section {
		/**
		 * Kept in key order, which is the display order within the section; the insert index in
		 * setValueInternal depends on it.
		 */
		final TreeMap<String, Row> rows = new TreeMap<>();
        LinearLayout container;  // view holding the section's rows
        View divider;            // rule above the section so it can be removed with it
    }

    private static final class HudData {
        long totalPssMb, javaUsedMb, javaMaxMb;
        long gfxMb, nativeMb;
        long webViewsLive, activitiesLive, bitmapsLive;
    }

	// ---------------------------------------------------------------------
	// Reflection handles for hidden/deprecated instance-count APIs, resolved
	// once so that a missing method degrades to null instead of crashing.
	// ---------------------------------------------------------------------
	private static final Method DebugCountInstancesOfClassesMethod =
	        resolveMethod("android.os.Debug", "countInstancesOfClasses", Class[].class, boolean.class);
	// Fallbacks used when countInstancesOfClasses is unavailable or fails.
	private static final Method DebugCountInstancesOfClassMethod =
	        resolveMethod("android.os.Debug",        "countInstancesOfClass", Class.class);
	private static final Method VmDebugCountInstancesOfClassMethod =
	        resolveMethod("dalvik.system.VMDebug",   "countInstancesOfClass", Class.class, boolean.class);

	// Registered provider Runnables, run on the worker thread every refresh tick.
	private static final CopyOnWriteArrayList<Runnable> providers = new CopyOnWriteArrayList<>();
    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------

    /** Singleton instance. Set during the constructor. */
    private static volatile DebugHud instance = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Identity-based, so activities are tracked by reference whatever their equals does. Only
     * activities created after registration are counted.
     */
    private final Set<Activity> liveActivities =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Weak, so this reference alone does not keep an activity alive.
     */
    private WeakReference<Activity> hostActivity = new WeakReference<>(null);

	/** Sections keyed by ID; iteration order = insertion order. */
	private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();

    private volatile boolean active;        // master toggle
    private FrameLayout hudView;            // root panel (null while detached)
    private LinearLayout hudRows;           // container the sections live in
    /**
     * Read and written only on the worker thread.
     */
    private long lastMemoryCollectMs;       // memory-collect throttle

    // Background thread for memory collection and providers.
    private final HandlerThread workerThread;
    private final Handler workerHandler;

    // The injected Application.
    private Application application;

    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------

    public DebugHud() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "Application",
                "application");

        // Dedicated daemon worker thread for counting and memory collection.
        this.workerThread = new HandlerThread("debug-hud-counter");
        // Daemon, so this thread does not keep the VM alive.
        this.workerThread.setDaemon(true);
        this.workerThread.start();
        // The thread must be started before getLooper, which waits until the looper is ready.
        this.workerHandler = new Handler(this.workerThread.getLooper());

        // application must already be set by the injection request above, because it is
        // dereferenced here.
        application.registerActivityLifecycleCallbacks(this);

        // Mark as the instance used by the static methods.
        instance = this;

        if (AndroidDebugConstants.ShowDebugHud) {
            // Called directly rather than through runOnMain, so this runs on the constructing
            // thread.
            setActiveInternal(true);
        }
    }

    // ---------------------------------------------------------------------
    // Public static API
    // ---------------------------------------------------------------------

    /**
     * Turns the HUD on or off. While active the panel is attached to the resumed
     * activity and the refresh loop runs; use the {@code Show*} flags to refine
     * what appears. Safe from any thread.
     */
    public static void setActive(boolean active) {
        // Read once into a local, so the null check and the call use the same instance.
        DebugHud self = instance;
        if (self == null) return;

        self.runOnMain(() -> self.setActiveInternal(active));
    }

    /** True while the HUD is active ({@link #setActive}). */
    public static boolean isActive() {
        DebugHud self = instance;

        return self != null && self.active;
    }

    /**
     * Sets one timed value line under a section. Updates in place. Color is an int
     * color such as the android.graphics Color constants. Safe from any thread.
     */
    public static void setValue(String sectionID, String key, String value, int valueColor) {
        setValue(sectionID, key, value, valueColor, true);
    }

	/** Full value-line form. A {@code timed=false} row is shown as plain text. */
	public static void setValue(String sectionID, String key, String value, int valueColor,
	                            boolean timed)
	{
		DebugHud self = instance;
		if (self == null) return;
		self.runOnMain(() -> self.setValueInternal(sectionID, key, value, valueColor, timed));
	}

    /**
     * Registers a provider Runnable that the HUD runs on the worker thread each
     * refresh tick. Adding the same Runnable twice has no effect; null is ignored.
     */
    public static void addProvider(Runnable p) {
        // addIfAbsent keeps each Runnable once. runProviders iterates over a snapshot, so a change
        // made during a tick takes effect on the next one.
        if (p != null) providers.addIfAbsent(p);
    }

    /** Unregisters a Runnable previously added with {@link #addProvider}. */
    public static void removeProvider(Runnable p) {
        providers.remove(p);
    }

    /** Removes an entire section (rows and divider). */
    public static void clearSection(String sectionID) {
        DebugHud self = instance;
        if (self == null) return;

        self.runOnMain(() -> self.removeSection(sectionID));
    }

    /** Starts a timed region. Pair with {@link #lapEnd}. */
    public static void lapStart(String key) {
        DebugTimeLogger.lapStart(key);
    }

    /**
     * Ends a timed region and publishes its lap statistics as a timed row
     * {@code key} in {@code sectionID} ("n/a" when no stats are available).
     */
    public static void lapEnd(String key, String sectionID) {
        DebugTimeLogger.lapEnd(key);
        DebugTimeLogger.LapStats stats = DebugTimeLogger.getLapStats(key);
        String text = (stats != null) ? stats.toHudString() : "n/a";
        setValue(sectionID, key, text, Color.WHITE);
    }

    // ---------------------------------------------------------------------
    // Threading helpers
    // ---------------------------------------------------------------------

    private void runOnMain(Runnable r) {
        // On the main thread the runnable runs inline, so the change is visible when the call
        // returns. From any other thread it is queued and runs in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }

    // ---------------------------------------------------------------------
    // Main-thread implementations
    // ---------------------------------------------------------------------
    private void setActiveInternal(boolean active) {
        // Returning on no change stops a second activation from attaching again or scheduling
        // another loop.
        if (this.active == active) return;

        this.active = active;
        if (active) {
			// Attach to the current foreground activity, if there is one; otherwise
			// the next resumed activity picks the HUD up (see onActivityResumed).
            Activity top = AndroidActivityTracker.currentForeground();
            if (top != null) attachTo(top);
            // Scheduled even without a host, so the loop is already running when the next resumed
            // activity attaches.
            scheduleRefresh();

        } else {
            // Deactivate: remove the HUD and stop both loops.
            Activity host = hostActivity.get();

            if (host != null) detachFrom(host);

            mainHandler.removeCallbacks(refreshLoop);
            // This only drops a queued worker run. A run already in progress still posts its
            // snapshot, which applyText ignores once hudView is null.
            workerHandler.removeCallbacks(collectAndPost);
        }
    }

    private void setValueInternal(String sectionID, String key, String value, int valueColor, boolean timed) {
        boolean sectionCreated = false;
        // Section and row state is only touched on the main thread. Every caller comes through
        // runOnMain, a lifecycle callback or applyText.
        Section section = sections.get(sectionID);
        if (section == null) {
            section = new Section();
            sections.put(sectionID, section);
            sectionCreated = true;
        }

		boolean rowCreated = false;
		Row row = section.rows.get(key);
		if (row == null) {
			row = new Row();
			row.key = key;
			section.rows.put(key, row);
			rowCreated = true;
		}

		row.text = value;
        row.color = valueColor;
		row.timed = timed;
		row.lastSetMs = SystemClock.elapsedRealtime();
		// setCount counts timed sets only. A plain set neither increments it nor resets it.
		if (timed) ++row.setCount;

        // Without a panel only the state is kept; views are built when it attaches.
        if (hudView == null) return;

        // A new section builds views for all its rows, this one included. Otherwise only a new row
        // needs a view, and an existing row keeps the view it has.
        if (sectionCreated) {
            buildSectionView(section);

        } else if (rowCreated) {
            // Insert at the row's key-sorted position within the section.
			row.view = makeRow(section.container.getContext());

            // headMap(key) holds the keys that sort before the new one, so its size is the view
            // index. For example, with existing keys "a" and "c", a new key "b" goes in at index
            // 1.
            section.container.addView(row.view, section.rows.headMap(key).size());
        }

		// Repaint every row so that timed rows stay aligned with one another.
		refreshAllRowsDisplay();
    }

    private void attachTo(Activity activity) {
        // Skip if already attached to this exact activity.
        if (hostActivity.get() == activity && hudView != null) return;

        // Detach from prior host first.
        Activity prior = hostActivity.get();
        // A different prior host is detached first, so only one panel and one set of cached views
        // exist.
        if (prior != null && prior != activity) detachFrom(prior);

        try {
            ViewGroup content = activity.findViewById(android.R.id.content);

            // Without a content view nothing attaches and hudView stays null, so values are only
            // stored.
            if (content == null) return;

            // Remove any stale HUD view left behind.
            View stale = content.findViewById(HudViewId);

            // Any view already carrying HudViewId is removed, so this content view holds at most
            // one panel.
            if (stale != null) content.removeView(stale);

            FrameLayout panel = buildHudView(activity);
            panel.setId(HudViewId);
            content.addView(panel);

            hudView = panel;
            hostActivity = new WeakReference<>(activity);

        } catch (Throwable t) {
            logger.error("attachTo", t);
        }
    }

    private void detachFrom(Activity activity) {
        try {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content != null) {
                View v = content.findViewById(HudViewId);
                if (v != null) content.removeView(v);
            }

        } catch (Throwable t) {
            logger.error("detachFrom", t);
        }
		// Runs even if removing the view failed, so no cached view of the old panel is reused and
		// hostActivity is released.
		clearSectionViewRefs();
		hudRows = null;
		hudView = null;
		hostActivity = new WeakReference<>(null);
    }

    // ---------------------------------------------------------------------
    // View creation
    // ---------------------------------------------------------------------

	/** Creates the panel and the {@link #hudRows} container, and builds every
		section that currently has rows. Later sections are built on creation via
		{@link #setValueInternal}. */
	private FrameLayout buildHudView(Context context) {
        FrameLayout panel = new FrameLayout(context);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START | Gravity.BOTTOM;
        lp.leftMargin = dp(context, 8);
		lp.bottomMargin = dp(context, 16);
		panel.setLayoutParams(lp);

		android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Color.argb(180, 0, 0, 0));
        bg.setCornerRadius(dp(context, 6));
        panel.setBackground(bg);

		int pad = dp(context, 8);
		panel.setPadding(pad, pad, pad, pad);

		// The row container; sections are added into it.
		LinearLayout rowsContainer = new LinearLayout(context);
		rowsContainer.setOrientation(LinearLayout.VERTICAL);
		rowsContainer.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		panel.addView(rowsContainer);
		// Set before the sections are built, because buildSectionView adds its views into hudRows.
		this.hudRows = rowsContainer;

		for (Section section : sections.values()) {
			if (!section.rows.isEmpty()) buildSectionView(section);
		}

        return panel;
    }

	/** Adds one section (a divider if the container already has children, then
	    the rows) to the container and caches the views for in-place updates. */
	private void buildSectionView(Section section) {
        Context context = hudRows.getContext();

		// Every section after the first gets a divider above it, tracked on the
		// section so it is removed together with it.
		if (hudRows.getChildCount() > 0) {
			section.divider = makeDivider(context);
			hudRows.addView(section.divider);
		}

		LinearLayout group = new LinearLayout(context);
		group.setOrientation(LinearLayout.VERTICAL);
		hudRows.addView(group);
		section.container = group;

		for (Row row : section.rows.values()) {
			row.view = makeRow(context);
			group.addView(row.view);
		}

		// Everything is repainted because the new rows may widen the ladder.
		refreshAllRowsDisplay();
    }

    private void removeSection(String sectionID) {
        Section section = sections.remove(sectionID);
        // State is dropped even when no panel exists. An unknown ID does nothing.
        if (section == null || hudRows == null) return;

		if (section.divider != null) hudRows.removeView(section.divider);
		if (section.container != null) hudRows.removeView(section.container);

		// The first remaining section must not keep a divider above it.
		if (!sections.isEmpty()) {
			// Insertion order makes this the topmost remaining section. If the first section was
			// removed, the next one would otherwise start under a divider.
			Section first = sections.values().iterator().next();
			if (first.divider != null) {
				hudRows.removeView(first.divider);
				first.divider = null;
			}
		}
	}

	/**
	 * Repaints every row. Timed rows are padded to the widest natural width of all
	 * rows so that their right parts end at the same column.
	 */
	private void refreshAllRowsDisplay() {
		long now = SystemClock.elapsedRealtime();

		// The ladder is the widest natural width over plain and timed rows alike, so a long plain
		// row also lengthens the leaders of every timed row.
		int ladder = 0;
		for (Section section : sections.values()) {
			for (Row row : section.rows.values()) {
				int natural = naturalWidthFor(row, now);
				if (natural > ladder) ladder = natural;
			}
		}

		for (Section section : sections.values()) {
			for (Row row : section.rows.values()) {
				if (row.view == null) continue;
				// Rows without a view keep their state and are painted once their section's views
				// are built.
				row.view.setText(displayTextFor(row, now, ladder));
				row.view.setTextColor(row.color);
			}
		}
	}

	/** The row's width in characters with a single space between the left and
	    right parts of a timed row. */
	private static int naturalWidthFor(Row row, long now) {
		// Plain rows count toward the ladder too, even though they are never padded.
		if (!row.timed) return row.text.length();
		return leftPartFor(row).length() + 1 + rightPartFor(row, now).length();
	}

	/** Left "key(n):" part, then leaders, then the right part, filled out to
	    {@code valueWidth} characters (at least one separator). */
	private static CharSequence displayTextFor(Row row, long now, int valueWidth) {
		if (!row.timed) return row.text;

		String left = leftPartFor(row);
		String right = rightPartFor(row, now);

		// For example, a left part "fps(3):" is 7 chars and a right part "60 (0:05)" is 9. With a
		// ladder of 30 the fill is 14: a space, 12 leader characters and a space. The fill is
		// never below 1, so the two parts always stay separated.
		int fill = Math.max(1, valueWidth - left.length() - right.length());

		SpannableStringBuilder display = new SpannableStringBuilder();
		display.append(left);
		if (fill >= 4) {
			// A space, alternating dots and spaces in the leader colour, and a space.
			display.append(' ');
			int dots = display.length();
			int dot = 0;
			for (int i = 0, end = fill - 2; i < end; i++) {
				display.append(((dot % 2) == 0) ? '\u00B7' : ' ');
				dot++;
			}
			// The span covers only the leader characters, so the left and right parts keep the row
			// colour set on the TextView.
			display.setSpan(new ForegroundColorSpan(LeaderColor), dots, display.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			display.append(' ');
		} else {
			// Too little room for leaders: pad with spaces.
			for (int i = 0; i < fill; i++) display.append(' ');
		}

		display.append(right);
		return display;
	}

	private static String leftPartFor(Row row) {
		return row.key + "(" + row.setCount + "):";
	}

	private static String rightPartFor(Row row, long now) {
		// The time shown is counted from the latest set, not from when the row was created.
		return row.text + " " + formatTimerSuffix(now - row.lastSetMs);
	}

	/** The parenthesized elapsed time as "(m:ss)"; from 10 minutes on, "(10+)". */
	private static String formatTimerSuffix(long ms) {
		// Whole seconds: 125,000 ms gives 125 s, shown as "(2:05)". Anything under zero is clamped
		// to 0.
		long total = Math.max(0, ms / 1000);
		if (total >= 600) return "(10+)";
		return String.format(Locale.US, "(%d:%02d)", total / 60, total % 60);
	}

    private void clearSectionViewRefs()
    {
		// Drop the cached views of the detached panel.
		for (Section section : sections.values()) {
			section.container = null;
			section.divider = null;
			for (Row row : section.rows.values()) row.view = null;
		}
	}

    private TextView makeRow(Context context) {
        TextView t = new TextView(context);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        t.setTypeface(Typeface.MONOSPACE);
        t.setIncludeFontPadding(false);
        return t;
    }

    private TextView makeDivider(Context context) {
        TextView rule = makeRow(context);
        rule.setText("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        rule.setTextColor(Color.argb(160, 255, 255, 255));
        return rule;
    }

    // ---------------------------------------------------------------------
    // Refresh
    // ---------------------------------------------------------------------

    private void scheduleRefresh() {
        // Removing first keeps at most one refreshLoop pending, so repeated scheduling never runs
        // two loops.
        mainHandler.removeCallbacks(refreshLoop);
        mainHandler.post(refreshLoop);
    }

    private final Runnable refreshLoop = new Runnable() {
        @Override public void run() {
            if (!active) return;
            workerHandler.post(collectAndPost);
            // The loop reposts itself. The active check above ends it, and deactivating also
            // removes any pending post.
            mainHandler.postDelayed(this, RefreshPeriodMs);
        }
    };

    /**
     * Worker-thread tick: collects memory at most every {@link #MemoryCollectPeriodMs}
     * and posts it to the main thread for display, then runs the providers.
     */
    private final Runnable collectAndPost = new Runnable() {
        @Override public void run() {
            long now = SystemClock.elapsedRealtime();
            // lastMemoryCollectMs starts at 0, so the first tick collects. Later ticks skip
            // collection until MemoryCollectPeriodMs has passed, but the providers still run on
            // every tick.
            if (now - lastMemoryCollectMs >= MemoryCollectPeriodMs) {
                lastMemoryCollectMs = now;

				final HudData data = collect();
				// The snapshot goes to the main thread because sections and views are only touched
				// there.
				mainHandler.post(() -> applyText(data));
			}
			runProviders();
		}
	};

    /**
     * Runs every registered provider on the worker thread, once per refresh tick.
     * Each is guarded so one failing provider cannot skip the rest.
     */
    private void runProviders() {
        for (Runnable p : providers) {
            // Providers run on the worker thread, so they should publish through setValue rather
            // than touch views.
            try { p.run(); } catch (Throwable t) { logger.warn("DebugHud provider failed", t); }
        }
    }

    private HudData collect() {
        HudData d = new HudData();

        try {
            Runtime rt = Runtime.getRuntime();

            // Used heap is allocated minus free. Every MB figure truncates, so 1.9 MB shows as 1.
            d.javaUsedMb = (rt.totalMemory() - rt.freeMemory()) / 1024L / 1024L;
            d.javaMaxMb  = rt.maxMemory() / 1024L / 1024L;

            d.nativeMb = Debug.getNativeHeapAllocatedSize() / 1024L / 1024L;

            Debug.MemoryInfo mi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mi);

            d.totalPssMb = mi.getTotalPss() / 1024; // getTotalPss returns KB

            String gfxKb = mi.getMemoryStats().get("summary.graphics");
            // -1 marks a missing stat and is displayed as is. parseInt can throw; the catch below
            // then leaves the remaining fields, including the leak counts, at 0.
            d.gfxMb = (gfxKb == null) ? -1 : (Integer.parseInt(gfxKb) / 1024);

            // Instance counts walk the heap, so they are only taken when the leak
            // section is shown.
            if (ShowLeaks) {
                // Subclasses are included because app activities are subclasses of Activity.
                // Bitmap is counted without them, so it can also reach the last fallback in
                // countInstances.
                d.webViewsLive = countInstances(WebView.class, true);
                d.activitiesLive = countInstances(Activity.class, true);
                d.bitmapsLive = countInstances(Bitmap.class, false);
            }

        } catch (Throwable t) {
            logger.error("collect", t);
        }

        return d;
    }

    /**
     * Renders a collected {@link HudData} snapshot into the memory and leak sections
     * as plain rows. Runs on the main thread.
     */
    private void applyText(HudData d) {
        // A snapshot that arrives while detached is dropped; a later one repaints after attaching.
        if (hudView == null) return; // not attached to a host

        Activity host = hostActivity.get();
        int webViewsAttached = (host == null) ? 0 : countAttachedWebViews(host);
        // Counts activities created and not yet destroyed since this HUD registered its callbacks.
        // Heap instances beyond this number are reported as leaked.
        int activitiesAttached = liveActivities.size();

        // countInstances returns -1 when no method works. A failed count then gives a leak of 0
        // instead of a negative number, while the live figure shows -1.
        long webViewLeaks   = Math.max(0L, d.webViewsLive - webViewsAttached);
        long activityLeaks  = Math.max(0L, d.activitiesLive - activitiesAttached);

		if (ShowMemorySummary) {

			setValueInternal(SectionMemorySummary, "pss", String.format(Locale.US,
					"PSS  %d MB    Java  %d/%d", d.totalPssMb, d.javaUsedMb, d.javaMaxMb),
					Color.WHITE, /*timed*/ false);
			setValueInternal(SectionMemorySummary, "gfx", String.format(Locale.US,
					"GFX  %d MB    Native %d", d.gfxMb, d.nativeMb),
					Color.WHITE, /*timed*/ false);

		} else {
			// Removed on every tick while hidden; once the section is gone the call does nothing.
			removeSection(SectionMemorySummary);
		}

        if (ShowLeaks) {
            setValueInternal(SectionLeaks, "webviews",
                    String.format(Locale.US, "WebViews   live: %d   attached: %d   leaked: %d",
                            d.webViewsLive, webViewsAttached, webViewLeaks),
                    (webViewLeaks > 0) ? Color.RED : Color.WHITE, /*timed*/ false);

            setValueInternal(SectionLeaks, "activities",
                    String.format(Locale.US, "Activities live: %d   leaked: %d",
                            d.activitiesLive, activityLeaks),
                    (activityLeaks > 0) ? Color.RED : Color.WHITE, /*timed*/ false);

            setValueInternal(SectionLeaks, "bitmaps",
                    String.format(Locale.US, "Bitmaps    %d", d.bitmapsLive),
                    Color.WHITE, /*timed*/ false);

        } else {
            removeSection(SectionLeaks);
        }
		refreshAllRowsDisplay();
    }

    // ---------------------------------------------------------------------
    // Reflection / view helpers
    // ---------------------------------------------------------------------

    /**
     * Live count of instances of {@code clazz}, or -1 when no counting method works.
     * With {@code countSubclasses} subclasses are included; the single-class
     * {@code Debug.countInstancesOfClass} fallback is only used without it.
     */
    private static long countInstances(Class<?> clazz, boolean countSubclasses) {
        if (DebugCountInstancesOfClassesMethod != null) {
            try {
                long[] counts = (long[]) DebugCountInstancesOfClassesMethod
                        .invoke(null, new Class<?>[]{clazz}, countSubclasses);

                // Only one class was passed, so the result has a single entry.
                return counts[0];
            } catch (Throwable t) { logger.warn("Debug.countInstancesOfClasses failed", t); }
        }
        if (VmDebugCountInstancesOfClassMethod != null) {
            try {
                return (Long) VmDebugCountInstancesOfClassMethod
                        .invoke(null, clazz, countSubclasses);
            } catch (Throwable t) { logger.warn("VMDebug.countInstancesOfClass failed", t); }
        }
        // This fallback takes no subclass flag, so it is used only when subclasses are excluded.
        // Otherwise subclass instances would be left out of the count.
        if (DebugCountInstancesOfClassMethod != null && !countSubclasses) {
            try {
                return (Long) DebugCountInstancesOfClassMethod.invoke(null, clazz);
            } catch (Throwable t) { logger.warn("Debug.countInstancesOfClass failed", t); }
        }
        return -1;
    }

    /** Counts {@link WebView} views currently in the host activity's view hierarchy. */
    private static int countAttachedWebViews(Activity activity) {
        try {
            // Any failure counts as 0 attached, which reports every live WebView as leaked.
            return countWebViewsInTree(activity.getWindow().getDecorView());
        } catch (Throwable t) {
            return 0;
        }
    }

    private static int countWebViewsInTree(View v) {
        if (v == null) return 0;
        // Tested before ViewGroup because WebView is itself a ViewGroup. A match is counted once,
        // without walking its children.
        if (v instanceof WebView) return 1;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int total = 0;
            for (int i = 0; i < g.getChildCount(); i++) total += countWebViewsInTree(g.getChildAt(i));
            return total;
        }
        return 0;
    }

    private static Method resolveMethod(String className, String methodName, Class<?>... params) {
        try {
            Class<?> clazz = Class.forName(className);
            Method m = clazz.getDeclaredMethod(methodName, params);
            // Needed to call hidden or non-public methods. When resolution fails, the handle is
            // null and countInstances skips that path.
            m.setAccessible(true);
            return m;

        } catch (Throwable t) {
            LoggerFactory.getLogger("DebugHud").warn("DebugHud: could not resolve " + className + "." + methodName + ": " + t);

            return null;
        }
    }

    private static int dp(Context context, int dp) {
        // Rounded to whole pixels; for example, 8 dp at density 2.75 gives 22 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // ---------------------------------------------------------------------
    // Activity lifecycle
    // ---------------------------------------------------------------------

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        liveActivities.add(activity);
    }

    @Override public void onActivityStarted(Activity activity) {}

    @Override public void onActivityResumed(Activity activity) {
        // A resumed activity is the foreground: attach to it while active.
        if (active) attachTo(activity);
    }

    @Override public void onActivityPaused(Activity activity) {
        // Detach only from the activity currently hosting the HUD.
        if (hostActivity.get() == activity) detachFrom(activity);
    }

    @Override public void onActivityStopped(Activity activity) {}

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override public void onActivityDestroyed(Activity activity) {
        liveActivities.remove(activity);
    }

    // ---------------------------------------------------------------------
    // Dependency setters
    // ---------------------------------------------------------------------

    public void setApplication(Application app) {
        this.application = app;
    }

    private static final Logger logger = LoggerFactory.getLogger("DebugHud");

    /** View id used to look up the HUD panel inside the host activity's content view. */
    private static final int HudViewId = 0x44425547; // 'DBUG'

	/** Colour of the dot leaders in timed rows. */
	private static final int LeaderColor =
			Color.argb(90, 255, 255, 255);
}
