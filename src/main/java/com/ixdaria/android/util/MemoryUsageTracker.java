/*
 * Samples this process's Dalvik PSS on a background Timer and keeps a rolling window of the newest
 * readings in a JSON array. The constructor needs the injector to have supplied the main activity
 * through setMainActivity, because it reads the activity manager from it straight away.
 */
package com.ixdaria.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.json.JsonArray;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility that polls Android for dalvik PSS memory usage at the specified intervals and
 * stores it for later use.
 */
public class MemoryUsageTracker {
    private static final Logger logger = LoggerFactory.getLogger("MemoryUsageTracker");

    private Activity mainActivity;
    private ActivityManager activityManager;

    private JsonArray data;
    private int dataPointsToKeep;

    public MemoryUsageTracker() {
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");

        // mainActivity is read here, so injection must have set it before this line or the
        // constructor fails.
        this.activityManager = (ActivityManager)mainActivity.getSystemService(Context.ACTIVITY_SERVICE);

        this.data = new JsonArray();
        this.dataPointsToKeep = 250;
    }

    /**
     * The first sample comes one interval after the call, then each further one at a fixed delay.
     * Every call starts another Timer thread on the same array.
     */
    public void trackMemoryUsage(long timerInterval) {
        Timer timer = new Timer("MemoryUsageTracker-UpdateTimer-" + Integer.toHexString(this.hashCode()));
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateData();
                logger.trace("Memory usage: {}", data);
            }
        }, timerInterval, timerInterval);
    }

    private void updateData() {
        // Queries only this process's pid, so the result array holds exactly one entry.
        Debug.MemoryInfo memoryInfo = activityManager.getProcessMemoryInfo(new int[] { Process.myPid() })[0];

        data.add(memoryInfo.dalvikPss);

        // Oldest readings are dropped from the front until at most dataPointsToKeep, 250 by
        // default, remain.
        while (data.size() > this.dataPointsToKeep) {
            data.removeByIndex(0);
        }
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
