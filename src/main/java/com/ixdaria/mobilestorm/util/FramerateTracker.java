/*
 * Measures the mean framerate while gameplay runs and reports it to analytics roughly every 30
 * seconds of counted frame time. GameplayDidStart and GameplayDidPause notifications switch
 * tracking on and off. onFrameRendered is reached through the global FrameObserver list; for drawn
 * frames it adds the time since the previous stamp to a running total. When that total reaches
 * submissionPeriod, the rate is sent with a bucket of the current frame number and the counters
 * restart.
 */
package com.ixdaria.mobilestorm.util;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.util.StringUtil;
import com.janoside.util.TimeSource;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramerateTracker implements FrameObserver {

	private static final Logger logger = LoggerFactory.getLogger("FramerateTracker");
	
	private boolean active;
	private Analytics analytics;
	private NotificationCenter notificationCenter;
	private TimeSource timeSource;
	private long submissionPeriod;
	private long elapsedMillis;
	private long lastFrameStartTime;
	private int frameCount;
	
	public FramerateTracker() {
		
		DependencyInjector.registerObject(this);
		DependencyInjector.registerObjectInList(this, FrameObserver.GlobalListId);
		DependencyInjector.requestInjection(this, "Analytics", "analytics");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, "TimeSource", "timeSource");
		
		// notificationCenter is used here at once, so the injection requests above must already
		// have filled it.
		notificationCenter.addObserver(this, "onGameplayStarted", "GameplayDidStart");
		notificationCenter.addObserver(this, "onGameplayPaused", "GameplayDidPause");
		
		this.submissionPeriod = 30000;
		this.elapsedMillis = 0;
		this.frameCount = 0;
		
		this.active = false;
	}
	
	@Override
    public void onFrameRendered(long frameNumber, boolean frameDrawn) {
		
		if (active) {
			// An undrawn frame only moves the timestamp forward, so its time never counts toward
			// elapsedMillis.
			if (!frameDrawn) {
				this.lastFrameStartTime = timeSource.getCurrentTime();
			} else {
				// Zero marks the first drawn frame after gameplay starts; it only sets the
				// timestamp, so the gap before it is not counted.
				if (this.lastFrameStartTime == 0) {
					this.lastFrameStartTime = timeSource.getCurrentTime();
					
					return;
				}
				
				long timeSpent = timeSource.getCurrentTime() - this.lastFrameStartTime;
				
				this.frameCount++;
				this.elapsedMillis += timeSpent;
				this.lastFrameStartTime = timeSource.getCurrentTime();
				
				if (this.elapsedMillis >= this.submissionPeriod) {
					// Float division turns milliseconds into seconds: 900 frames over 30000 ms
					// gives 900 / 30.0 = 30 fps, and the cast truncates any fraction.
					final int framerate = (int)(frameCount / (elapsedMillis / 1000.0f));

					int intervalSize = 5000;

					// Later frames get wider buckets: frame 60000 is above 54000 and uses width
					// 10000, while frame 120000 uses 20000.
					if (frameNumber > 108000) {
						intervalSize = 20000;
					} else if (frameNumber > 54000) {
						intervalSize = 10000;
					}

					final String interval = StringUtil.rangeForValue(frameNumber, intervalSize);

					this.analytics.trackEvent("GLFramerateUpdated", new HashMap<String, Object>() {{
						put("framerate", Integer.toString(framerate));
						// The frameCount key carries the frame-number range string, not the
						// counter.
						put("frameCount", interval);
					}});
					
					logger.trace("GLFramerateUpdated: Frame #{} ({}), FPS={}", StringUtil.formatDecimal(frameNumber), interval, framerate);
					
					this.elapsedMillis = 0;
					this.frameCount = 0;
				}
			}
		}
    }
	
	/**
	 * Only the timestamp is reset, so elapsedMillis and frameCount carry over from before a pause
	 * into the next batch.
	 */
	public void onGameplayStarted(Notification notification) {
		this.active = true;
		this.lastFrameStartTime = 0;
	}
	
	public void onGameplayPaused(Notification notification) {
		this.active = false;
	}
	
	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}
	
	public void setTimeSource(TimeSource timeSource) {
		this.timeSource = timeSource;
	}
	
	public void setAnalytics(Analytics analytics) {
		this.analytics = analytics;
	}
}
