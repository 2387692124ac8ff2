package com.ixdaria.android.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.scheduling.Scheduler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wrapper around SoundPool, with DI.
 */
public final class SoundEffect {

    /**
     * Defaults for play(): full volume, normal rate, and priority 1.0 (sent to SoundPool as 10).
     */
    public static final float VOLUME_DEFAULT = 1.0f;
    public static final float RATE_DEFAULT = 1.0f;

    /**
     * A play requested while loading is fired only if loading finishes within 1000 ms of the
     * request. Older requests are dropped.
     */
    private static final long PendingPlayMaxAgeMs = 1000;

    private final AtomicBoolean loaded = new AtomicBoolean(false);
    private final SoundPool soundPool;
    private final int soundId;
    private final int maxStreams;

    /**
     * Holds only the latest deferred request; each play before loading completes replaces the
     * previous one. It is volatile so the load-complete listener sees the latest write.
     */
    private volatile PendingPlay pendingPlay;

    private AppKeyValueStore appKeyValueStore;
    private Scheduler scheduler;

    public SoundEffect(final int resId) {
        // Allows up to 8 simultaneous streams.
        this(resId, 8);
    }

    /**
     * Loads a sound into a SoundPool. Loading is asynchronous; a play requested before loading
     * completes is held and fired once loaded, if it is still recent.
     *
     * <br/>Uses the Application's Context.
     *
     * @param resId ID of the resource in the resources folder to play as a sound effect.
     */
    public SoundEffect(final int resId, final int maxStreams) {
        if (maxStreams <= 0) {
            throw new IllegalArgumentException("maxStreams must be > 0");
        }

        final Context context = AndroidUtils.getAppContext();
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "Scheduler", "scheduler");

        this.maxStreams = maxStreams;

        final AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        this.soundPool = new SoundPool.Builder()
                .setAudioAttributes(attrs)
                .setMaxStreams(maxStreams)
                .build();

        final Context appContext = context.getApplicationContext();
        this.soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            // Status 0 means the load succeeded. On any other status, loaded stays false, so every
            // later play is deferred and returns 0.
            if (status == 0) {
                this.loaded.set(true);
                firePendingPlay();
            }
        });

        this.soundId = this.soundPool.load(appContext, resId, 1);
    }

    /**
     * Plays the sound effect with defaults, returning the stream id.
     *
     * @return The stream ID that can be used to pause/resume/control this sound effect, or
     * 0 if playback did not successfully begin.
     */
    public int play() {
        return play(VOLUME_DEFAULT, VOLUME_DEFAULT, RATE_DEFAULT, 0, VOLUME_DEFAULT);
    }

    /**
     * delay is in seconds, e.g. 1.5 → 1500 ms.
     */
    public void playAfterDelay(final float delay) {
        scheduler.scheduleTask(this::play, (long)(delay * 1000));
    }

    /**
     * Plays the sound effect, returning the stream id.
     *
     * @return The stream ID that can be used to pause/resume/control this sound effect, or
     * 0 if playback did not successfully begin.
     */
    public int play(final float leftVol, final float rightVol, final float rate, final int loop, final float priority) {
        if (!canPlay()) {
            return 0;
        }

        // Before loading completes, the request is stored and 0 is returned. The caller never
        // receives the stream id of the deferred play.
        if (!loaded.get()) {
            pendingPlay = new PendingPlay(leftVol, rightVol, rate, loop, priority, SystemClock.uptimeMillis());
            if (loaded.get()) {
                firePendingPlay();
            }
            return 0;
        }

        final float lv = clamp01(leftVol);
        final float rv = clamp01(rightVol);
        // Rate is limited to 0.5–2.0. Priority 0..1 is scaled to an int 0..10 and truncated, e.g.
        // 0.75 → 7.
        final float r = clamp(rate, 0.5f, 2.0f);
        final int p = (int)(clamp01(priority) * 10);

        return this.soundPool.play(soundId, lv, rv, p, loop, r);
    }

    private synchronized void firePendingPlay() {
        final PendingPlay pendingPlay = this.pendingPlay;
        if (pendingPlay != null) {
            // Cleared before replaying so a pending request fires at most once. The replay goes
            // back through play(), which checks the sound setting again.
            this.pendingPlay = null;

            // uptimeMillis matches the clock used when the request was recorded. It does not
            // advance during deep sleep.
            if (SystemClock.uptimeMillis() - pendingPlay.requestedAtMs() <= PendingPlayMaxAgeMs) {
                play(pendingPlay.leftVol(),
                        pendingPlay.rightVol(),
                        pendingPlay.rate(),
                        pendingPlay.loop(),
                        pendingPlay.priority());
            }
        }
    }

    public void stop(final int streamId) {
        // 0 is what play() returns when nothing started, so there is no stream to stop.
        if (streamId != 0) {
            this.soundPool.stop(streamId);
        }
    }

    private boolean canPlay() {
        return this.appKeyValueStore.getBoolean("ASSoundEffectsOnKey");
    }

    public int getMaxStreams() {
        return maxStreams;
    }

    public void release() {
        this.soundPool.release();
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    private static float clamp01(final float value) {
        return clamp(value, 0.0f, 1.0f);
    }

    private static float clamp(final float value, final float min, final float max) {
        if (value < min) {
            return min;
        }

        if (value > max) {
            return max;
        }

        return value;
    }

    private record PendingPlay(float leftVol,
                               float rightVol,
                               float rate,
                               int loop,
                               float priority,
                               long requestedAtMs) { }
}
