package com.ixdaria.android.ads;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.api.ApiClient;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.json.JsonObject;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects likely ad-network blocking on the device by probing a control URL and a set of
 * ad/analytics target URLs, and reports a small structured sample to the client log service
 * when blocking is found.
 *
 * All networking runs off the main thread, bounded by per-request connect/read timeouts and
 * an overall wait on the target probes. The probe runs at most once per launch.
 *
 * Config keys (AppConfig):
 * - AdBlockProbeEnabled: kill switch, default false.
 * - AdBlockProbeSampleRate: fraction of launches sampled (capped at 1), default 1.
 * - AdBlockProbeControlUrl: control host, default = client config URL.
 * - AdBlockProbeTargets: Map<String,String> of name->url; at most MaxTargetCount entries,
 *   otherwise (or when malformed) the built-in defaults are used.
 * - AdBlockProbeTimeoutSeconds: per-request timeout, default 4s, max 15s.
 */
public class AdBlockProbe {

	public static final String EnabledKey = "AdBlockProbeEnabled";
	public static final String SampleRateKey = "AdBlockProbeSampleRate";
	public static final String ControlUrlKey = "AdBlockProbeControlUrl";
	public static final String TargetsKey = "AdBlockProbeTargets";
	public static final String TimeoutSecondsKey = "AdBlockProbeTimeoutSeconds";

	private static final float DefaultTimeoutSeconds = 4.0f;
	private static final float MaxTimeoutSeconds = 15.0f;
	private static final int MaxTargetCount = 6;
	private static final float WaitGraceSeconds = 5.0f;
	// Key-value store key for the most recent verdict, written after every completed run.
	public static final String LastVerdictKeyValueStoreKey = "AdBlockProbeLastVerdict";

	// Category used when sending the report through ApiClient.log.
	public static final String ReportCategory = "AdBlockProbe";

	/**
	 * Insertion order is kept and the map cannot be modified, so it can be returned directly from
	 * targetsFromConfig.
	 */
	private static final Map<String, String> DefaultTargets;

	static {
		Map<String, String> targets = new LinkedHashMap<>();

		targets.put("google", "https://googleads.g.doubleclick.net/pagead/js/adsbygoogle.js");
		targets.put("applovin", "https://ms.applovin.com/favicon.ico");
		targets.put("firebase", "https://app-measurement.com/favicon.ico");

		DefaultTargets = Collections.unmodifiableMap(targets);
	}

	private static final Logger logger = LoggerFactory.getLogger("AdBlockProbe");
	/**
	 * Guarded by runLock; it is only ever set to true, so a second call in the same process
	 * returns immediately.
	 */
	private static boolean didRunThisLaunch;
	private static final Object runLock = new Object();

	/**
	 * Runs the probe at most once per app launch, off the main thread, if enabled and
	 * sampled.
	 */
	public static void runIfNeeded() {
		synchronized (runLock) {
			if (didRunThisLaunch) {
				return;
			}
			// The flag is set before settings are resolved, so a launch that is disabled,
			// unsampled or misconfigured still counts as run and is never retried until the next
			// launch.
			didRunThisLaunch = true;
		}

		ProbeSettings settings = resolveSettings();
		if (settings == null) {
			return;
		}

		// Control and target probes block on network I/O for up to several timeouts, so they run
		// on this dedicated thread rather than the caller's.
		new Thread(() -> run(settings), "adblock-probe").start();
	}

	/**
	 * @return the most recent stored verdict, or null if none has been stored.
	 */
	public static String getLastVerdict() {
		AppKeyValueStore keyValueStore = (AppKeyValueStore)DependencyInjector.getObjectWithGlobalId("KeyValueStore");
		return keyValueStore.getString(LastVerdictKeyValueStoreKey);
	}

	/**
	 * Registers default values for the probe keys in the AppConfig.
	 */
	private static void registerDefaults(AppConfig appConfig) {
		appConfig.registerDefaultValue(EnabledKey, false);
		appConfig.registerDefaultValue(SampleRateKey, 1.0f);
		appConfig.registerDefaultValue(TimeoutSecondsKey, DefaultTimeoutSeconds);
		appConfig.registerDefaultValue(ControlUrlKey, AndroidUtils.getClientConfigUrl());
		appConfig.registerDefaultValue(TargetsKey, DefaultTargets);
	}

	private static ProbeSettings resolveSettings() {
		AppConfig appConfig = (AppConfig)DependencyInjector.getObjectWithGlobalId("AppConfig");
		// Defaults are registered before any key is read, so every getter below sees a value even
		// when no remote config has arrived.
		registerDefaults(appConfig);

		if (!appConfig.getBoolean(EnabledKey)) {
			return null;
		}

		String controlUrl = appConfig.getString(ControlUrlKey);
		if (controlUrl == null || controlUrl.isEmpty()) {
			return null;
		}

		// Math.random() is in [0, 1), so a rate of 0.25 samples about a quarter of launches, 1 or
		// more samples every launch, and 0 or less never samples.
		float sampleRate = Math.min(appConfig.getFloat(SampleRateKey), 1.0f);
		if (sampleRate <= 0.0f || Math.random() >= sampleRate) {
			return null;
		}

		Map<String, String> targets = targetsFromConfig(appConfig);
		if (targets.isEmpty()) {
			return null;
		}

		float timeoutSeconds = appConfig.getFloat(TimeoutSecondsKey);
		// An out-of-range value is replaced with the default rather than clamped, so a configured
		// 20 becomes 4, not 15.
		if (timeoutSeconds <= 0.0f || timeoutSeconds > MaxTimeoutSeconds) {
			timeoutSeconds = DefaultTimeoutSeconds;
		}

		return new ProbeSettings(controlUrl, targets, timeoutSeconds, sampleRate);
	}

	private static Map<String, String> targetsFromConfig(AppConfig appConfig) {
		Object object = appConfig.getObject(TargetsKey);
		if (!(object instanceof Map)) {
			return DefaultTargets;
		}

		Map<String, String> targets = new LinkedHashMap<>();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>)object).entrySet()) {
			if (!(entry.getKey() instanceof String) || !(entry.getValue() instanceof String)) {
				// Any non-String key/value means the config is malformed.
				return DefaultTargets;
			}

			targets.put((String)entry.getKey(), (String)entry.getValue());
		}

		// The size is checked after all entries are copied, so a map of 7 valid entries still
		// yields the defaults.
		if (targets.size() > MaxTargetCount) {
			// Rejected wholesale (fall back to defaults) rather than truncated.
			logger.warn("Rejecting remote targets map with {} entries (max {}), using defaults", targets.size(), MaxTargetCount);
			return DefaultTargets;
		}

		return targets;
	}

	private static void run(ProbeSettings settings) {
		// Control host first: if it is unreachable the target results can't be trusted,
		// so the sample is discarded.
		ProbeOutcome control = probe(settings.controlUrl, settings.timeoutSeconds);
		if (control.result != ProbeResult.Reachable) {
			logger.debug("Control host unreachable ({}), discarding sample", control.result);
			return;
		}

		Map<String, ProbeOutcome> targetOutcomes = probeTargets(settings);

		// The configured count is passed rather than the number of outcomes, so a target still
		// pending after the wait prevents Clear and BlockedAll. For example, 3 targets with 2
		// Blocked and 1 missing give BlockedPartial.
		ProbeVerdict verdict = verdictFromOutcomes(targetOutcomes, settings.targets.size());
		AppKeyValueStore keyValueStore = (AppKeyValueStore)DependencyInjector.getObjectWithGlobalId("KeyValueStore");
		// Stored for every run that passes the control check, including Clear and Undetermined; a
		// run discarded at the control check leaves the previous verdict in place.
		keyValueStore.setString(LastVerdictKeyValueStoreKey, verdict.name());
		logger.debug("Verdict {} [{}]", verdict, summaryOf(targetOutcomes));

		// Only blocking verdicts are reported.
		if (verdict == ProbeVerdict.BlockedAll || verdict == ProbeVerdict.BlockedPartial) {
			report(verdict, targetOutcomes, settings);
		}
	}

	private static Map<String, ProbeOutcome> probeTargets(ProbeSettings settings) {
		Map<String, ProbeOutcome> targetOutcomes = new ConcurrentHashMap<>();
		// resolveSettings returns null on an empty map, so the count and the pool size are at
		// least 1.
		CountDownLatch latch = new CountDownLatch(settings.targets.size());
		AtomicInteger threadCounter = new AtomicInteger(1);
		// One thread per target so all targets are probed in parallel.
		ExecutorService pool = Executors.newFixedThreadPool(settings.targets.size(), (Runnable job) -> new Thread(job, "adblock-probe-" + threadCounter.getAndIncrement()));
		for (Map.Entry<String, String> target : settings.targets.entrySet()) {
			pool.execute(() -> {
				try {
					targetOutcomes.put(target.getKey(), probe(target.getValue(), settings.timeoutSeconds));
				} finally {
					latch.countDown();
				}
			});
		}
		// Already submitted probes still run to completion; pool threads exit once they finish.
		pool.shutdown();

		try {
			// Upper bound on the total wait; targets still pending afterwards are left out.
			latch.await((long)(((settings.timeoutSeconds * 2.0f) + WaitGraceSeconds) * 1000.0f), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		// Copied so that probes finishing after the wait cannot change the map while the verdict,
		// report and summary are built from it.
		return new HashMap<>(targetOutcomes);
	}

	private static ProbeOutcome probe(String url, float timeoutSeconds) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setRequestMethod("HEAD");
			// For example, 4.0f becomes 4000 ms, applied separately to connect and to read.
			int timeoutMillis = (int)(timeoutSeconds * 1000);
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setUseCaches(false);

			// This call performs the request; any status, including 4xx or 5xx, counts as
			// Reachable because the host answered.
			int statusCode = connection.getResponseCode();
			return new ProbeOutcome(ProbeResult.Reachable, null, statusCode);
		} catch (UnknownHostException e) {
			// Host did not resolve.
			return new ProbeOutcome(ProbeResult.Blocked, e.getClass().getSimpleName(), null);
		} catch (ConnectException e) {
			// Connection refused.
			return new ProbeOutcome(ProbeResult.Blocked, e.getClass().getSimpleName(), null);
		} catch (SocketTimeoutException e) {
			// Timed out; treated as a soft block.
			return new ProbeOutcome(ProbeResult.BlockedSoft, e.getClass().getSimpleName(), null);
		} catch (SSLException e) {
			// TLS failure; caught before the generic Exception arm and treated as a soft block.
			return new ProbeOutcome(ProbeResult.BlockedSoft, e.getClass().getSimpleName(), null);
		} catch (Exception e) {
			return new ProbeOutcome(ProbeResult.Inconclusive, e.getClass().getSimpleName(), null);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Any Blocked target with every target Blocked or BlockedSoft is BlockedAll, any other
	 * run with a Blocked target is BlockedPartial, all Reachable is Clear, otherwise
	 * Undetermined.
	 */
	private static ProbeVerdict verdictFromOutcomes(Map<String, ProbeOutcome> targetOutcomes, int targetCount) {
		int blocked = 0;
		int soft = 0;
		int reachable = 0;
		for (ProbeOutcome outcome : targetOutcomes.values()) {
			if (outcome.result == ProbeResult.Blocked) {
				++blocked;
			} else if (outcome.result == ProbeResult.BlockedSoft) {
				++soft;
			} else if (outcome.result == ProbeResult.Reachable) {
				++reachable;
			}
		}

		if (blocked > 0) {
			if ((blocked + soft) == targetCount) {
				return ProbeVerdict.BlockedAll;
			}

			return ProbeVerdict.BlockedPartial;
		}

		if (reachable == targetCount) {
			return ProbeVerdict.Clear;
		}

		return ProbeVerdict.Undetermined;
	}

	private static void report(ProbeVerdict verdict, Map<String, ProbeOutcome> targetOutcomes, ProbeSettings settings) {
		JsonObject detail = new JsonObject();
		for (Map.Entry<String, ProbeOutcome> entry : targetOutcomes.entrySet()) {
			ProbeOutcome outcome = entry.getValue();
			JsonObject outcomeJson = new JsonObject();
			outcomeJson.put("result", outcome.result.name());
			if (outcome.error != null) {
				outcomeJson.put("error", outcome.error);
			}

			if (outcome.statusCode != null) {
				outcomeJson.put("statusCode", outcome.statusCode);
			}

			detail.put(entry.getKey(), outcomeJson);
		}

		JsonObject report = new JsonObject();
		report.put("schema", 1);
		report.put("verdict", verdict.name());
		report.put("detail", detail);
		report.put("sampleRate", settings.sampleRate);
		report.put("timeoutSeconds", settings.timeoutSeconds);
		report.put("targets", new JsonObject(settings.targets));
		// Platform coordinates so a report is self-sufficient for aggregation/filtering.
		report.put("app", AndroidUtils.getAppGroupName());
		report.put("appVersion", AndroidUtils.getAppVersion());
		report.put("platform", "android");
		report.put("osVersion", AndroidUtils.getOSVersion());
		report.put("device", AndroidUtils.getDeviceType());
		report.put("country", Locale.getDefault().getCountry());
		report.put("installId", AndroidUtils.getDeviceUuid());

		// Serialized on the probe thread; only the send runs on the main looper.
		final String reportJson = report.toString();
		// ApiClient is looked up and used on the main looper, and a missing client drops the
		// report silently.
		AndroidUtils.runOnMainLooper(() -> {
			ApiClient apiClient = (ApiClient)DependencyInjector.getObjectWithClass(ApiClient.class);
			if (apiClient == null) {
				logger.debug("No ApiClient registered, dropping sample");
				return;
			}

			apiClient.log(ReportCategory, reportJson);
		});
	}

	private static String summaryOf(Map<String, ProbeOutcome> targetOutcomes) {
		// TreeMap for a stable, deterministic ordering in logs.
		StringBuilder builder = new StringBuilder();
		// Outcomes arrive in completion order, so the keys are sorted to keep log lines comparable
		// between runs.
		for (Map.Entry<String, ProbeOutcome> entry : new TreeMap<>(targetOutcomes).entrySet()) {
			if (builder.length() > 0) {
				builder.append(' ');
			}

			builder.append(entry.getKey()).append('=').append(entry.getValue().result.name());
		}

		return builder.toString();
	}

	private static class ProbeSettings {
		final String controlUrl;
		final Map<String, String> targets;
		final float timeoutSeconds;
		final float sampleRate;

		ProbeSettings(String controlUrl, Map<String, String> targets, float timeoutSeconds, float sampleRate) {
			this.controlUrl = controlUrl;
			this.targets = targets;
			this.timeoutSeconds = timeoutSeconds;
			this.sampleRate = sampleRate;
		}
	}

	private static class ProbeOutcome {
		final ProbeResult result;
		final String error;
		final Integer statusCode;

		ProbeOutcome(ProbeResult result, String error, Integer statusCode) {
			this.result = result;
			this.error = error;
			this.statusCode = statusCode;
		}
	}

	// Names are part of the report payload.
	private enum ProbeResult {
		// Answered with an HTTP response within the timeout (any status code).
		Reachable,
		// UnknownHostException or ConnectException.
		Blocked,
		// SocketTimeoutException or SSLException.
		BlockedSoft,
		// Anything else thrown.
		Inconclusive
	}

	private enum ProbeVerdict {
		// Every target reachable.
		Clear,
		/**
		 * At least one target Blocked while some other target is Reachable, Inconclusive or
		 * missing.
		 */
		BlockedPartial,
		// At least one target Blocked and every target Blocked or BlockedSoft.
		BlockedAll,
		// Anything else; not reported.
		Undetermined
	}
}
