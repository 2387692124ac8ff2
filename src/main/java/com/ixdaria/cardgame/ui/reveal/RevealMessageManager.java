package com.ixdaria.cardgame.ui.reveal;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered into DI as both 'RevealMessageManager' (which allows direct reference to this), as well
 * as 'RevealDisplayDelegate'. Handles presenting RevealMessages when requested. This tracks a queue so if a message
 * is in-progress, the call to it will add it to the queue and it'll be presented when it's time. It also
 * manages this as we go to background/foreground.
 */
public class RevealMessageManager implements RevealDisplayDelegate
{
	/**
	 * At most one fragment is active, because a message is only revealed when the list is empty or
	 * right after the active one finishes.
	 */
	List<RevealMessageFragment> activeMessageFragments;
	List<RevealMessageFragment> pendingMessageFragments;
	NotificationCenter notificationCenter;
	AstarActivity mainActivity;
	boolean paused = false;  // Don't present messages while we're paused

	public RevealMessageManager()
	{
		DependencyInjector.registerObject(this, "RevealMessageManager");
		DependencyInjector.registerObject(this, "RevealDisplayDelegate");

		pendingMessageFragments = new ArrayList<>();
		activeMessageFragments = new ArrayList<>();

		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
	}

	// -----------------------------------------------------------------
	// region RevealDisplayDelegate
	// -----------------------------------------------------------------

	public Finishable showMessage(String message, View rootRevealView, RevealOptions options, RevealMessageCallback callback)
	{
		RevealMessageFragment fragment = new RevealMessageFragment();
		fragment.setOptions(options);
		fragment.setMessage(message);
		fragment.setCustomView(rootRevealView);

		RevealMessageManagerCallback ourCallback = new RevealMessageManagerCallback();
		ourCallback.setNestedCallback(callback);
		fragment.setCallback(ourCallback);

		// Pending messages form a FIFO queue; revealNextMessage takes from the front.
		pendingMessageFragments.add(fragment);

		// If we have something active already, this will grab the next one instead
		if (activeMessageFragments.size() == 0)
			revealNextMessage();

		// The finishable completes when the fragment finishes, including when it is terminated on
		// pause. A terminated message is not queued again.
		return fragment.getFinishable();
	}

	// endregion

	// -----------------------------------------------------------------
	// region Internal
	// -----------------------------------------------------------------

	// if we have something in pendingMessageFragments, grabs it and presents it. This is
	// called on completion of the last one, for example.
	protected void revealNextMessage()
	{
		if (pendingMessageFragments.size() > 0 && !paused)
		{
			RevealMessageFragment next = pendingMessageFragments.remove(0);
			activeMessageFragments.add(next);

			// The activity is attached at reveal time, not queue time, so a queued message uses
			// whatever mainActivity is current when its turn comes.
			next.setFromActivity(mainActivity);
			next.showRevealMessage();
		}
	}

	// endregion

	// -----------------------------------------------------------------
	// region Public
	// -----------------------------------------------------------------

	public void mainActivityDidPause(Notification n)
	{
		// just take down the active one, no animation. Iterate over a copy since
		// terminating removes the fragment from activeMessageFragments.
		paused = true;
		// Because paused is already true, the revealNextMessage call in each terminated fragment's
		// onFinished leaves the pending queue alone.
		for (RevealMessageFragment active: new ArrayList<>(activeMessageFragments))
			active.terminate();
	}

	public void mainActivityDidResume(Notification n)
	{
		paused = false;

		// There might have been something added as we were loading, so wait until that actually
		// finishes, then put up the next one.
		AndroidUtils.runOnMainLooperAfterDelay(() ->
		{
			// A delay of 0 posts this to the main looper, so the check runs after the current
			// work. Both conditions are checked again because a pause may arrive first, or
			// showMessage may already have revealed one.
			if (!paused && activeMessageFragments.size() == 0)
				revealNextMessage();
		}, 0);
	}

	/**
	 * notificationCenter must be set before this is called with a non-null activity or while one
	 * is attached.
	 */
	public void setMainActivity(AstarActivity activity)
	{
		// Observe pause/resume of the main activity.
		if (mainActivity != null)
		{
			// Observers on the previous activity are removed, so its pause/resume no longer
			// affects this queue.
			notificationCenter.removeObserver(this, "ActivityDidPauseNotification", mainActivity);
			notificationCenter.removeObserver(this, "ActivityDidResumeNotification", mainActivity);
		}
		mainActivity = activity;

		if (mainActivity != null)
		{
			// The method names are passed as strings. Renaming mainActivityDidPause or
			// mainActivityDidResume silently stops these notifications.
			notificationCenter.addObserver(this, "mainActivityDidPause", "ActivityDidPauseNotification", mainActivity);
			notificationCenter.addObserver(this, "mainActivityDidResume", "ActivityDidResumeNotification", mainActivity);
		}
	}

	public void setNotificationCenter(NotificationCenter center) { notificationCenter = center; }

	// endregion

	protected class RevealMessageManagerCallback implements RevealMessageCallback
	{
		RevealMessageCallback nestedCallback;
		public void onPresented(Fragment fragment)
		{
			if (nestedCallback != null)
				nestedCallback.onPresented(fragment);
		}
		public void onFinished(Fragment fragment)
		{
			// The fragment is removed before revealNextMessage runs, so the next message is
			// revealed with an empty active list.
			activeMessageFragments.remove(fragment);
			if (nestedCallback != null)
				nestedCallback.onFinished(fragment);

			revealNextMessage();
		}
		public void setNestedCallback(RevealMessageCallback callback) { nestedCallback = callback; }
	}
}
