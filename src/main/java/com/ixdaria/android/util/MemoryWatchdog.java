/*
 * Watches the app's memory and reports pressure to analytics and Crashlytics. The constructor
 * registers config defaults, subscribes configDidUpdate to config update and update-failure
 * notifications, and registers for system memory callbacks. configDidUpdate then starts or stops
 * periodic heap sampling on a daemon thread and can install a process-wide uncaught-exception
 * handler that frees a static byte reserve on OutOfMemoryError. onTrimMemory, onLowMemory and the
 * sampler all feed logMemoryEvent, which writes breadcrumbs and raises a non-fatal per event name.
 */
package com.ixdaria.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Debug;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.janoside.exception.ExceptionHandler;
import com.janoside.json.JsonObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MemoryWatchdog implements ComponentCallbacks2 {
	private static final Logger logger = LoggerFactory.getLogger("MemoryWatchdog");

	/**
	 * AppConfig keys whose defaults are registered in the constructor, so sampling, the handler,
	 * the reserve and heap dumps stay off until config turns them on.
	 */
	private static final String UncaughtExceptionHandlerActiveKey = "MemoryWatchdogUncaughtExceptionHandlerActiveKey";
	private static final String EmergencyReserveActiveKey = "MemoryWatchdogEmergencyReserveActive";
	private static final String EmergencyReserveKbKey = "MemoryWatchdogEmergencyReserveKb";
	private static final String LogMemoryEvents = "MemoryWatchdogLogMemoryEvents";
	private static final String SamplingActiveKey = "MemoryWatchdogSamplingActive";
	private static final String SamplingPeriodSecondsKey = "MemoryWatchdogSamplingPeriodSeconds";
	private static final String SamplingThresholdPercentKey = "MemoryWatchdogSamplingThresholdPercent";
	private static final String BlockDuplicateErrorsKey = "MemoryWatchdogBlockDuplicateErrors";
	private static final String DumpHeapAboveThresholdKey = "MemoryWatchdogDumpHeapAboveThreshold";

	/**
	 * Static so the uncaught-exception handler can drop it. The default 64 KB gives 64 * 1024 =
	 * 65536 bytes, held only to be released when memory runs out.
	 */
	private static byte[] EmergencyReserve = null;

	private Application application;
	private AppConfig appConfig;
	private Analytics analytics;
	private NotificationCenter notificationCenter;

	private final ExceptionHandler crashlyticsExceptionHandler;
	private FirebaseCrashlytics crashlytics;
	private ScheduledExecutorService executorService;
	private ScheduledFuture<?> sampleFuture;
	/**
	 * These flags are set true once and never reset, so an instance reports the sampling threshold
	 * once and prompts for a dump at most once.
	 */
	private boolean promptedForDump;
	private boolean samplingThresholdTriggered;
	private int samplingThresholdPercent;
	private Map<String, AtomicInteger> errorCountsByType;
	private boolean uncaughtExceptionHandlerInstalled;

	/**
	 * The calls below use appConfig, notificationCenter and application, so the injection requests
	 * must have set those fields by then.
	 */
	public MemoryWatchdog() {
		DependencyInjector.registerObject(this);

		DependencyInjector.requestInjection(this, "Application", "application");
		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
		DependencyInjector.requestInjection(this, "Analytics", "analytics");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

		crashlyticsExceptionHandler = new CrashlyticsExceptionHandler();
		promptedForDump = false;
		samplingThresholdTriggered = false;

		appConfig.registerDefaultValue(UncaughtExceptionHandlerActiveKey, false);
		appConfig.registerDefaultValue(EmergencyReserveActiveKey, false);
		appConfig.registerDefaultValue(EmergencyReserveKbKey, 64);
		appConfig.registerDefaultValue(LogMemoryEvents, true);
		appConfig.registerDefaultValue(SamplingActiveKey, false);
		appConfig.registerDefaultValue(SamplingPeriodSecondsKey, 15);
		appConfig.registerDefaultValue(SamplingThresholdPercentKey, 80);
		appConfig.registerDefaultValue(BlockDuplicateErrorsKey, true);
		appConfig.registerDefaultValue(DumpHeapAboveThresholdKey, false);
		errorCountsByType = new ConcurrentHashMap<>();

		notificationCenter.addObserver(this, "configDidUpdate", "AppConfigDidUpdateNotification");
		notificationCenter.addObserver(this, "configDidUpdate", "AppConfigDidFailToUpdateNotification");
		application.registerComponentCallbacks(this);
	}

	/**
	 * Runs after every config update attempt, possibly many times, so each branch is rerunnable:
	 * the sampler is rescheduled, not doubled, and the handler is installed once.
	 */
	public void configDidUpdate(Notification notification) {
		if (this.appConfig.getBoolean(SamplingActiveKey)) {
			long periodSeconds = this.appConfig.getInteger(SamplingPeriodSecondsKey);
			this.samplingThresholdPercent = this.appConfig.getInteger(SamplingThresholdPercentKey);
			// Disabling shuts the executor down, so re-enabling builds a new one. The daemon
			// thread does not keep the process alive.
			if (this.executorService == null || this.executorService.isShutdown()) {
				this.executorService = Executors.newSingleThreadScheduledExecutor(r -> {
					Thread t = new Thread(r, "memory-watchdog");
					t.setDaemon(true);
					return t;
				});
			}
			// Cancels without interrupting, so an in-flight sample finishes, then reschedules with
			// the current period. The first sample comes one full period later, e.g. 15 seconds by
			// default.
			if (this.sampleFuture != null) {
				this.sampleFuture.cancel(false);
			}
			this.sampleFuture = this.executorService.scheduleWithFixedDelay(this::sampleHeap, periodSeconds, periodSeconds, TimeUnit.SECONDS);
		} else {
			if (this.sampleFuture != null) {
				this.sampleFuture.cancel(true);
			}
			if (this.executorService != null) {
				this.executorService.shutdownNow();
			}
		}
		if (appConfig.getBoolean(UncaughtExceptionHandlerActiveKey)) {
			if (appConfig.getBoolean(EmergencyReserveActiveKey)) {
				// Reallocated on each update, so a changed size takes effect.
				EmergencyReserve = new byte[appConfig.getInteger(EmergencyReserveKbKey) * 1024];
			}

			// Keeps repeated updates from wrapping the handler around itself. Once installed it
			// stays even if the key is later turned off, though the reserve is then dropped.
			if (!this.uncaughtExceptionHandlerInstalled) {
				this.uncaughtExceptionHandlerInstalled = true;
				final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
					// Free the reserve so the log/upload below can continue.
					if (throwable instanceof OutOfMemoryError) {
						EmergencyReserve = null;
						// Reporting runs after the reserve is freed. Any failure here, including
						// another OutOfMemoryError, is swallowed so the chained previous handler
						// still runs. Non-OOM throwables go straight to that handler.
						try {
							crashlyticsExceptionHandler.handleException(throwable);
							this.logMemoryEvent(MemorySnapshot.capture(), "oom-error");
						} catch (Throwable e) {
							// Suppress.
						}
					}
					if (defaultUncaughtExceptionHandler != null) {
						defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
					}
				});
			}

		} else {
			EmergencyReserve = null;
		}
	}

	/**
	 * Does nothing unless Crashlytics is active. It writes two log lines and counts the event
	 * name. With BlockDuplicateErrorsKey on (the default), only the first occurrence is raised as
	 * a MemoryEvent: three "low-memory-event" calls give counts 1, 2, 3 and one exception.
	 */
	private void logMemoryEvent(MemorySnapshot snapshot, String memoryEventName) {
		if (AndroidUtils.isCrashlyticsActive()) {
			if (this.crashlytics == null) {
				this.crashlytics = FirebaseCrashlytics.getInstance();
			}
			this.crashlytics.log("MemoryEvent: " + memoryEventName);
			this.crashlytics.log(snapshot.toLogString());
			AtomicInteger errorCount;
			// Using putIfAbsent then get keeps one counter per name even when threads race on a
			// first event.
			this.errorCountsByType.putIfAbsent(memoryEventName, new AtomicInteger(0));
			errorCount = this.errorCountsByType.get(memoryEventName);
			int count = errorCount.incrementAndGet();

			if (!this.appConfig.getBoolean(BlockDuplicateErrorsKey) || count < 2) {
				crashlyticsExceptionHandler.handleException(new MemoryEvent("MemoryEvent: " + memoryEventName));
			}
		}
	}

	public void stop() {
		this.application.unregisterComponentCallbacks(this);
		if (this.executorService != null) {
			this.executorService.shutdownNow();
		}
	}

	/**
	 * Runs on the sampler thread. Once the threshold flag is set, later samples return without
	 * capturing anything. Throwables are logged, not thrown, because an exception escaping a
	 * fixed-delay task would cancel its later runs.
	 */
	private void sampleHeap() {
		try {
			if (!this.samplingThresholdTriggered) {
				MemorySnapshot snapshot = MemorySnapshot.capture();
				if (isHeapUsageAboveThreshold(snapshot)) {
					this.samplingThresholdTriggered = true;
					String memoryEventName = "heap-above-" + samplingThresholdPercent;
					this.analytics.trackEvent("MemoryEvent/" + memoryEventName, null);
					if (appConfig.getBoolean(LogMemoryEvents)) {
						this.logMemoryEvent(snapshot, memoryEventName);
					}

					if (appConfig.getBoolean(DumpHeapAboveThresholdKey)) {
						this.runHeapDumpFlow(memoryEventName);
					}
				}
			}
		} catch (Throwable oom) {
			logger.error("sampleHeap", oom);
		}
	}

	/**
	 * Gives the percent of max heap in use, truncated and compared strictly. 200 MB used of a 256
	 * MB max gives 78.125, then 78, which is not above the default 80. The max of 1 avoids
	 * dividing by zero.
	 */
	private boolean isHeapUsageAboveThreshold(MemorySnapshot snapshot) {
		JsonObject heapProperties = snapshot.properties.getJsonObject("heap");
		int percentageOfMax = (int)(100f * heapProperties.getLong("allocated.used") / Math.max(1f, (float)heapProperties.getLong("max")));
		return percentageOfMax > this.samplingThresholdPercent;
	}

	/**
	 * The flag is set before posting, so repeat calls do nothing. The dialog is built on the main
	 * looper, using the foreground activity as its context.
	 */
	private void runHeapDumpFlow(String memoryEventName) {
		if (!this.promptedForDump) {
			this.promptedForDump = true;
			AndroidUtils.runOnMainLooper(() -> {
				Activity activity = AndroidActivityTracker.currentForeground();
				AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setTitle(AndroidUtils.getAppName());
				alertDialog.setMessage(AndroidUtils.getAppName() + " is using a lot of memory and may be unstable. Are you willing to send device logs to help diagnose the problem?");
				// Only this button dumps. Its listener runs on the main thread, which is blocked
				// while the heap is written.
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes, send logs", (dialog, which) -> tryDumpHeapAndUpload(memoryEventName));
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialog, which) -> {});
				alertDialog.show();
			});
		}
	}

	/**
	 * The name is "mem-" + event name + "-" + current millis, e.g. "mem-heap-above-80-<millis>". A
	 * null from dumpHeap means the dump failed and nothing is uploaded.
	 */
	private void tryDumpHeapAndUpload(final String memoryEventName) {
		try {
			File dumpedHeap = dumpHeap(this.application, "mem-" + memoryEventName + "-" + System.currentTimeMillis());
			if (dumpedHeap != null) {
				this.upload(dumpedHeap);
			}
		} catch (Throwable oom) {
			logger.error("Error trying to dump heap and upload", oom);
		}
	}

	// ComponentCallbacks2 implementations.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Ignore for now.
	}

	/**
	 * Only running trim levels and unrecognised levels produce an event. The moderate, complete,
	 * background and UI-hidden levels are ignored. No Throwable escapes into the system callback.
	 */
	@Override
	public void onTrimMemory(final int trimLevel) {
		try {
			String memoryEventName = null;

			if (trimLevel == TRIM_MEMORY_RUNNING_MODERATE) {
				memoryEventName = "nulltrim-running-moderate";
			} else if (trimLevel == TRIM_MEMORY_RUNNING_LOW) {
				memoryEventName = "nulltrim-running-low";
			} else if (trimLevel == TRIM_MEMORY_RUNNING_CRITICAL) {
				memoryEventName = "nulltrim-running-critical";
			} else if (trimLevel == TRIM_MEMORY_MODERATE || trimLevel == TRIM_MEMORY_COMPLETE || trimLevel == TRIM_MEMORY_BACKGROUND || trimLevel == TRIM_MEMORY_UI_HIDDEN) {
				// Do nothing.
			} else {
				memoryEventName = "nulltrim-unknown";
			}

			if (memoryEventName != null) {
				this.analytics.trackEvent("MemoryEvent/" + memoryEventName, null);
				if (appConfig.getBoolean(LogMemoryEvents)) {
					this.logMemoryEvent(MemorySnapshot.capture(), memoryEventName);
				}
			}
		} catch (Throwable oom) {
			logger.error("Error in onTrimMemory", oom);
		}
	}

	@Override
	public void onLowMemory() {
		try {
			this.analytics.trackEvent("MemoryEvent/low-memory-event", null);
			if (appConfig.getBoolean(LogMemoryEvents)) {
				this.logMemoryEvent(MemorySnapshot.capture(), "low-memory-event");
			}
		} catch (Throwable oom) {
			logger.error("Error in onLowMemory", oom);
		}
	}

	private void upload(File dumpedHeap) {
	}

	/**
	 * Writes <cache dir>/memdiag/<fileName>.hprof and returns it, or returns null if anything
	 * throws. The result of mkdirs is unchecked, so a missing directory surfaces as an exception
	 * from dumpHprofData.
	 */
	static File dumpHeap(Application application, String fileName) {
		try {
			final File topDir = new File(application.getCacheDir(), "memdiag");
			topDir.mkdirs();

			final File file = new File(topDir, fileName + ".hprof");
			Debug.dumpHprofData(file.getAbsolutePath());
			return file;
		} catch (Throwable oom) {
			logger.error("Error trying to dump heap", oom);
		}

		return null;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}

	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	public void setAnalytics(Analytics analytics) {
		this.analytics = analytics;
	}

	/**
	 * Gives memory events their own exception type, with the event name as its message.
	 */
	private static class MemoryEvent extends RuntimeException {

		public MemoryEvent(String message) {
			super(message);
		}
	}
}
