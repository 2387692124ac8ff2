/*
 * Receives Firebase Cloud Messaging messages. When the payload has a dataJsonString entry, it
 * parses that JSON into a map and passes it to the overridable handleUserInfo on the main looper.
 * Each message is counted in analytics as either with data or without data.
 */
package com.ixdaria.android.google;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.janoside.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AstarMessagingService extends FirebaseMessagingService {

	private static final Logger logger = LoggerFactory.getLogger("AstarMessagingService");
	
	protected Analytics analytics;
	
	public AstarMessagingService() {
		super();
 
		DependencyInjector.requestInjection(this, "Analytics", "analytics");
	}
 
	@Override   
	public void onMessageReceived(RemoteMessage message) {

		Map<String, String> data = message.getData();

		if (data.get("dataJsonString") != null) {

			logger.debug("Received firebase cloud message: " + data.toString());

			String dataStr = data.get("dataJsonString");

			JsonObject json = new JsonObject(dataStr);
			final Map<String, Object> userInfo = json.toMap();

			// Firebase delivers messages off the main thread, so handling is posted to the main
			// looper.
			AndroidUtils.runOnMainLooper(() -> handleUserInfo(userInfo));

			analytics.trackEvent("AstarMessagingService/MessageWithData", new HashMap<String,Object>());
		} else {
			analytics.trackEvent("AstarMessagingService/MessageWithoutData", new HashMap<String,Object>());
		}
	}

	/**
	 * Empty hook for subclasses; it always runs on the main looper with the parsed payload.
	 */
	protected void handleUserInfo(Map<String, Object> userInfo) {
		
	}
	
	public void setAnalytics(Analytics analytics) {
		this.analytics = analytics;
	}
}
