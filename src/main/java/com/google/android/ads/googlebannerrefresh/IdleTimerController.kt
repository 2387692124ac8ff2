package com.google.android.ads.googlebannerrefresh

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import java.util.concurrent.Executor

import kotlin.time.ExperimentalTime
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * A timer that pauses when the [Lifecycle] is stopped and resumes when it is started.
 *
 * The timer begins counting after [start] is called.
 *
 * @constructor Constructs a [IdleTimerController]
 *
 * @property lifecycle The lifecycle state change which triggers pause and resume feature
 * @property timeSource The time source to use for the idle timer cycle
 * @property mainThreadExecutor The executor to execute lifecycle observer on the main thread
 *
 * @See [Lifecycle]
 */
internal class IdleTimerController
@OptIn(ExperimentalTime::class)
constructor(
  private val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle,
  private val timeSource: TimeSource = TimeSource.Monotonic,
  private val mainThreadExecutor: Executor = Executor { runnable ->
      Handler(Looper.getMainLooper()).post(runnable)
  }
) : DefaultLifecycleObserver {

  @OptIn(ExperimentalTime::class)
  internal var startTimeMark: TimeMark? = null
  internal var accumulatedMillis: Long = 0
  private var state: State = State.STOPPED
  private val lock = Any()

  init {
    // Observers must be added on the main thread. Registration is posted, so it runs after
    // construction, not during it.
    mainThreadExecutor.execute { lifecycle.addObserver(this) }
  }

  override fun onCreate(owner: LifecycleOwner) {
    super.onCreate(owner)
  }

  // This only resumes a paused timer. One that was never started stays stopped.
  override fun onStart(owner: LifecycleOwner) {
    resume()
  }

  override fun onResume(owner: LifecycleOwner) {
    super.onResume(owner)
  }

  override fun onPause(owner: LifecycleOwner) {
    super.onPause(owner)
  }

  override fun onStop(owner: LifecycleOwner) {
    pause()
  }

  override fun onDestroy(owner: LifecycleOwner) {
    super.onDestroy(owner)
  }

  // Total equals the finished sessions plus the running one. For example, 3000 ms before a pause
  // plus 1500 ms since resuming gives 4500.
  private fun getIdleTimeInMillis(): Long = synchronized(lock) {
    val currentSessionDuration = if (state == State.RUNNING) {
      startTimeMark?.elapsedNow()?.inWholeMilliseconds ?: 0L
    } else {
      0L
    }
    accumulatedMillis + currentSessionDuration
  }

  // Truncates, so 4500 ms reports 4 seconds.
  internal fun getIdleTimeInSeconds() = (getIdleTimeInMillis() / 1000).toInt()

  fun start() {
    synchronized(lock) {
      // This is a no-op when running or paused, so repeated calls never restart the count.
      if (state == State.STOPPED) {
        startTimeMark = timeSource.markNow()
        state = State.RUNNING
      }
    }
  }

  fun pause() {
    synchronized(lock) {
      if (state == State.RUNNING) {
        startTimeMark?.let {
          accumulatedMillis += it.elapsedNow().inWholeMilliseconds
          startTimeMark = null
          state = State.PAUSED
        }
      }
    }
  }

  fun resume() {
    synchronized(lock) {
      if (state == State.PAUSED) {
        startTimeMark = timeSource.markNow()
        state = State.RUNNING
      }
    }
  }

  fun resetAndStopTimer() {
    synchronized(lock) {
      accumulatedMillis = 0
      startTimeMark = null
      state = State.STOPPED
    }
  }

  fun destroy() {
    mainThreadExecutor.execute {
      lifecycle.removeObserver(this)
    }
    // The reset is immediate while observer removal is posted. A late onStart can't restart it,
    // because resume needs PAUSED.
    resetAndStopTimer()
  }

  private enum class State {
    STOPPED,
    RUNNING,
    PAUSED
  }
}
