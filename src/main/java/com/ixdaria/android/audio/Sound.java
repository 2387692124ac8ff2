/*
 * Wraps one Android MediaPlayer for a single sound, built from either an asset file or a raw
 * resource. Both constructors call setup() first, because the fields it requests are used straight
 * away. A creation failure goes to the exception handler and analytics and can leave mediaPlayer
 * null; play() checks for that. play() also checks the stored sound-effects setting, then hands
 * start() to one daemon thread shared by every instance, so starts run one at a time in submission
 * order.
 */
package com.ixdaria.android.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.exception.ExceptionHandler;
import com.janoside.exception.ExceptionHandlerAware;
import com.janoside.scheduling.Scheduler;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Sound implements ExceptionHandlerAware {
  /**
   * Static, so every Sound shares this one thread. As a daemon thread it does not keep the process
   * alive.
   */
  private static final ExecutorService SoundThreadExecutor = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "SoundPlayback");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * Stays null if creation threw; play() reports that case to analytics instead of starting.
   */
  private MediaPlayer mediaPlayer;
  private Context appContext;
  private AppKeyValueStore appKeyValueStore;
  private AssetManager assetManager;
  private Scheduler scheduler;
  private ExceptionHandler exceptionHandler;
  private Analytics analytics;

  public Sound(final String assetPath) {
    setup();

    // Declared outside the try so the finally block can close it even when a later step throws.
    AssetFileDescriptor afd = null;
    try {
      afd = assetManager.openFd(assetPath);

      mediaPlayer = new MediaPlayer();
      // The offset and length are needed because an asset descriptor can point into a larger
      // containing file. Without them, playback would read from the start of that file.
      mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

      // Synchronous prepare; start() on an unprepared player would fail.
      mediaPlayer.prepare();
    } catch (Throwable t) {
      // Check mediaPlayer after this block
      exceptionHandler.handleException(t);
    } finally {
      if (afd != null) {
        try {
          afd.close();
        } catch (Exception e) {
          exceptionHandler.handleException(e);
        }
      }
    }

    // The asset path is tracked so the failing file can be identified.
    if (mediaPlayer == null) {
      analytics.trackError("Sound.AssetPathConstructor.MediaPlayerCreationFailed", new HashMap<String, Object>() {{
        put("AssetPath", assetPath);
      }});
    }
  }

  public Sound(final int resourceId) {
    setup();

    try {
      // MediaPlayer.create returns an already prepared player, or null when it fails.
      mediaPlayer = MediaPlayer.create(appContext, resourceId);
    } catch (Throwable t) {
      // Check mediaPlayer after this block
      exceptionHandler.handleException(t);
    }

    if (mediaPlayer == null) {
      analytics.trackError("Sound.ResourceIdConstructor.MediaPlayerCreationFailed", new HashMap<String, Object>() {{
        put("ResourceId", Integer.toString(resourceId));
      }});
    }
  }



  /**
   * Returns before playback begins; the start happens later on the sound thread. When the setting
   * is false, the call does nothing.
   */
  public void play() {
    if (mediaPlayer == null) {
      analytics.trackError("Sound.Play.NullMediaPlayer");
    } else if (appKeyValueStore.getBoolean("ASSoundEffectsOnKey")) {
      SoundThreadExecutor.execute(this::startMediaPlayer);
    }
  }

  /**
   * Errors from start() go to the exception handler instead of escaping the executor task.
   */
  private void startMediaPlayer() {
    try {
      mediaPlayer.start();
    } catch (Throwable t) {
      exceptionHandler.handleException(t);
    }
  }

  /**
   * Converts seconds to milliseconds with truncation, e.g. 0.25 becomes 250. play() then runs on
   * the scheduler and checks the setting at that time.
   */
  public void playAfterDelay(final float delay) {
    scheduler.scheduleTask(this::play, (long)(delay * 1000));
  }

  private void setup() {
    DependencyInjector.requestInjection(this, "Analytics", "analytics");
    DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
    DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
    DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
    DependencyInjector.requestInjection(this, "Scheduler", "scheduler");
    // The AssetManager is requested by type rather than by name and setter field.
    DependencyInjector.requestInjection(this, AssetManager.class);
  }

  public int getDuration() {
    return mediaPlayer.getDuration();
  }

  public void setAppContext(Context appContext) {
    this.appContext = appContext;
  }

  public void setAssetManager(AssetManager assetManager) {
    this.assetManager = assetManager;
  }

  public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
    this.appKeyValueStore = appKeyValueStore;
  }

  public void setScheduler(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  public void setExceptionHandler(ExceptionHandler exceptionHandler) {
    this.exceptionHandler = exceptionHandler;
  }

  public void setAnalytics(Analytics analytics) {
    this.analytics = analytics;
  }
}
