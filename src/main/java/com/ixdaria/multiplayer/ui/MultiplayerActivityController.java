/*
 * Places "Boot" buttons over the gameplay view beside each opponent's seat, and a tap asks the
 * multiplayer controller to remove that player. It also tracks whether the local player owes an
 * action. Notifications drive everything. Graphics hide and show fade the buttons. Reset removes
 * them and forgets them. Activity destroy and start tear the buttons down and then rebuild them.
 * Action request and action taken set and clear awaitingHumanPlayer. Buttons are stored per
 * absolute seat, while their screen rectangles come from the seat relative to the local player,
 * and they are laid out again when the app window changes. The constructor must fill
 * notificationCenter by injection before it registers the observers.
 */
package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppWindow;
import com.ixdaria.android.AppWindowChangeObserver;
import com.ixdaria.android.Resources;
import com.ixdaria.android.util.EndCancelAnimatorListener;
import com.ixdaria.android.view.GameplayViewProvider;
import com.ixdaria.android.view.PriorityContainerLayout;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.cardgame.ui.view.GameButtonSize;
import com.ixdaria.cardgame.ui.view.GameButtonStyle;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.mobilestorm.util.Float2;
import com.ixdaria.multiplayer.MultiplayerActivityMonitorDelegate;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiplayerActivityController implements MultiplayerActivityMonitorDelegate, AppWindowChangeObserver {

	private static final Logger logger = LoggerFactory.getLogger(MultiplayerActivityController.class.getSimpleName());

	private BootButtonPositioner bootButtonPositioner;
	/**
	 * Keyed by absolute seat. A cleared or collected reference is treated like a missing button,
	 * so showing that seat creates a fresh one.
	 */
	private Map<PlayerPosition, WeakReference<GameButton>> buttonsMap;

	private NotificationCenter notificationCenter;
	private GameplayViewProvider gameplayViewProvider;
	private Activity gameplayActivity;
	private MultiplayerState multiplayerState;
	private MultiplayerController<?> multiplayerController;
	private Player localPlayer;
	private boolean awaitingHumanPlayer;
	private AppWindow appWindow;
	/**
	 * Set when the gameplay activity is destroyed. On the next start it triggers a rebuild of a
	 * button for every seat still in the map.
	 */
	private boolean activityWasDestroyed;

	public MultiplayerActivityController() {
		DependencyInjector.requestInjection(this, "NotificationCenter", "NotificationCenter");
		DependencyInjector.requestInjection(this, "GameplayViewProvider", "gameplayViewProvider");
		DependencyInjector.requestInjection(this, "GameplayActivity", "gameplayActivity");
		DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
		DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
		DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
		DependencyInjector.requestInjection(this, "AppWindow", "appWindow");
		DependencyInjector.requestInjection(this, "ObjectSpaceHelper", "bootButtonPositioner");

		buttonsMap = new HashMap<>();
		activityWasDestroyed = false;

		// Observer methods are named by string and must stay public methods taking a Notification;
		// renaming one silently stops its delivery.
		notificationCenter.addObserver(this, "hideGraphics", "HideGraphicsNotification");
		notificationCenter.addObserver(this, "showGraphics", "ShowGraphicsNotification");
		notificationCenter.addObserver(this, "resetGraphics", "ResetGraphicsNotification");
		notificationCenter.addObserver(this, "onActivityStarted", "ActivityDidStartNotification");
		notificationCenter.addObserver(this, "onActivityIsBeingDestroyed", "ActivityIsBeingDestroyedNotification");
		notificationCenter.addObserver(this, "playerDidReceiveActionRequest", "PlayerDidReceiveActionRequestNotification");
		notificationCenter.addObserver(this, "playerDidTakeAction", "PlayerDidTakeActionNotification");

		DependencyInjector.registerObject(this, "MultiplayerActivityController");
		DependencyInjector.registerObject(this, "MultiplayerActivityMonitorDelegate");
		DependencyInjector.registerObjectInList(this, "AppWindowChangeObservers");
	}

	@Override
	public void onAppWindowChanged(AppWindow appWindow) {

		// Only live buttons are moved. Each one gets a new rectangle from its seat relative to the
		// local player, because window changes can move the seat anchors.
		for (Map.Entry<PlayerPosition, WeakReference<GameButton>> bootButton : buttonsMap.entrySet()) {

			if (bootButton.getValue().get() != null) {
				RelativePlayerPosition relativePlayerPosition = RelativePlayerPosition.positionRelativeToPosition(bootButton.getKey(), localPlayer.getPosition());

				Rect buttonRect = getButtonRectForRelativePostion(relativePlayerPosition);
				PriorityContainerLayout.LayoutParams layoutParams = new PriorityContainerLayout.LayoutParams(buttonRect.width(), buttonRect.height());
				layoutParams.leftMargin = buttonRect.left;
				layoutParams.topMargin = buttonRect.top;

				bootButton.getValue().get().setLayoutParams(layoutParams);
			}
		}
	}

	public void onActivityStarted(Notification n) {
		// Identity check against the injected activity, so start and destroy events from other
		// activities are ignored.
		if (n.getObject() == gameplayActivity) {
			if (activityWasDestroyed) {
				// Destroy clears the references but keeps the keys. Each showBootButtonAtPosition
				// call therefore finds a null button and creates a new one in the current
				// container.
				for (Map.Entry<PlayerPosition, WeakReference<GameButton>> buttonEntry : buttonsMap.entrySet()) {
					showBootButtonAtPosition(buttonEntry.getKey());
				}
			}

			activityWasDestroyed = false;
		}
	}

	public void onActivityIsBeingDestroyed(Notification n) {
		if (n.getObject() == gameplayActivity) {
			activityWasDestroyed = true;

			// Each button fades out and is removed from the container when its animation ends or
			// is cancelled. The reference is cleared at once, so later hide and show calls skip
			// it, while the seat key stays for the rebuild.
			for (WeakReference<GameButton> buttonWeakRef : buttonsMap.values()) {
				if (buttonWeakRef.get() != null) {
					final View newView = buttonWeakRef.get();

					newView.animate()
							.alpha(0f)
							.setListener(new EndCancelAnimatorListener(() -> {
								gameplayViewProvider.getGameplayContentContainer().removeView(newView);
							}));
					buttonWeakRef.clear();
				}
			}
		}
	}

	public void hideGraphics(Notification n) {
		for (WeakReference<GameButton> buttonWeakRef : buttonsMap.values()) {
			if (buttonWeakRef.get() != null) {
				buttonWeakRef.get().animate().alpha(0f);
			}
		}
	}

	public void showGraphics(Notification n) {
		for (WeakReference<GameButton> buttonWeakRef : buttonsMap.values()) {
			if (buttonWeakRef.get() != null) {
				buttonWeakRef.get().animate().alpha(1f);
			}
		}
	}

	/**
	 * Unlike destroy, reset also clears the map, so no buttons come back on the next activity
	 * start. It also drops the pending-action flag.
	 */
	public void resetGraphics(Notification n) {

		for (WeakReference<GameButton> buttonWeakRef : buttonsMap.values()) {
			if (buttonWeakRef.get() != null) {
				final View newView = buttonWeakRef.get();

				newView.animate()
						.alpha(0f)
						.setListener(new EndCancelAnimatorListener(() -> {
							gameplayViewProvider.getGameplayContentContainer().removeView(newView);
						}));
			}
		}

		buttonsMap.clear();
		awaitingHumanPlayer = false;
	}

	public void playerDidReceiveActionRequest(Notification n) {
		CardGame cardGame = (CardGame) n.getObject();
		Player targetPlayer = (Player) n.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey);
		if (targetPlayer == localPlayer) {
			awaitingHumanPlayer = true;
		}

		// Debug-only path that needs both the DEBUG system property and the constant. Each button
		// is created on the main looper because it touches views.
		if (System.getProperty("DEBUG") != null && CardGameDebugConstants.ForceAlwaysShowBootButtons) {
			for (Player player : (List<Player>) cardGame.getPlayers()) {
				if (player != localPlayer) {
					AndroidUtils.runOnMainLooper(() -> showBootButtonForPlayer(player));
				}
			}
		}
	}

	public void playerDidTakeAction(Notification n) {
		Player targetPlayer = (Player) n.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey);
		if (targetPlayer == localPlayer) {
			awaitingHumanPlayer = false;
		}
	}

	private void showBootButtonAtPosition(PlayerPosition playerToBootPosition) {
		ViewGroup parentView = gameplayViewProvider.getGameplayContentContainer();

		if (parentView != null) {
			RelativePlayerPosition relativePlayerPosition = RelativePlayerPosition.positionRelativeToPosition(playerToBootPosition, localPlayer.getPosition());

			// Don't show boot button next to the local player
			if (!relativePlayerPosition.equals(RelativePlayerPosition.Bottom)) {
				// An existing live button is reused and simply faded in again. Otherwise a new
				// button starts at alpha 0, and the fade to alpha 1 below reveals it.
				WeakReference<GameButton> buttonWeakRef = buttonsMap.get(playerToBootPosition);
				GameButton button = (buttonWeakRef != null) ? buttonWeakRef.get() : null;

				if (button == null) {
					button = new GameButton(parentView.getContext());
					button.setStyle(GameButtonStyle.Black);
					button.setSize(getGameButtonSize());
					button.setText("Boot");
					button.setAlpha(0f);

					buttonsMap.put(playerToBootPosition, new WeakReference<>(button));

					Rect buttonRect = getButtonRectForRelativePostion(relativePlayerPosition);
					PriorityContainerLayout.LayoutParams layoutParams = new PriorityContainerLayout.LayoutParams(buttonRect.width(), buttonRect.height());
					layoutParams.leftMargin = buttonRect.left;
					layoutParams.topMargin = buttonRect.top;

					button.setLayoutParams(layoutParams);
					// The button is hidden first, which removes its map entry. The player is then
					// looked up by absolute seat, and an empty seat sends no boot request.
					button.setOnClickListener((v) -> {
						hideBootButtonAtPosition(playerToBootPosition);

						PlayerInfo playerInfo = getPlayerInfoForPosition(playerToBootPosition);
						if (playerInfo != null) {
							multiplayerController.bootPlayer(playerInfo.getClientUuid());
						}
					});

					parentView.addView(button);
				}

				button.animate().alpha(1f);
			}
		}
	}

	@Override
	public void showBootButtonForPlayer(Player player) {
		// Guarded because placing a button needs the local player's seat to compute the relative
		// position.
		if( localPlayer == null) {
			logger.error("Cannot show boot button: missing bottom player");
			return;
		}

		showBootButtonAtPosition(player.getPosition());
	}

	protected GameButtonSize getGameButtonSize() {
		// The string resource must exactly match a GameButtonSize constant name, or valueOf throws
		// IllegalArgumentException.
		return GameButtonSize.valueOf(Resources.stringVal(R.string.game_button_size));
	}

	@Override
	public void hideBootButtonForPlayer(Player player) {
		hideBootButtonAtPosition(player.getPosition());
	}

	private void hideBootButtonAtPosition(PlayerPosition playerToBootPosition) {
		// Removing the entry means a later show creates a new button. Clearing the click listener
		// stops a fading button from being tapped again.
		WeakReference<GameButton> buttonWeakRef = buttonsMap.remove(playerToBootPosition);
		GameButton button = (buttonWeakRef != null) ? buttonWeakRef.get() : null;

		if (button != null) {
			button.setOnClickListener(null);
			GameButton buttonToRemove = button;
			button.animate()
					.alpha(0f)
					.setListener(new EndCancelAnimatorListener(() -> {
						gameplayViewProvider.getGameplayContentContainer().removeView(buttonToRemove);
					}));
		}
	}

	/**
	 * Centres the button horizontally on the anchor and puts its top edge at the anchor. For
	 * example, a width of 200 with a top centre of (500, 300) gives left 400, top 300 and right
	 * 600, and the bottom is 300 plus the button height.
	 */
	protected Rect getButtonRectForRelativePostion(RelativePlayerPosition relativePlayerPosition) {
		int bootButtonWidth = Resources.dimenPx(R.dimen.boot_button_width);
		int bootButtonHeight = Resources.dimenPx(R.dimen.game_button_height);

		Float2 buttonTopCenter = bootButtonPositioner.getBootButtonTopCenterPx(relativePlayerPosition);
		// The x value is truncated to an int before half the width is taken off, and an odd width
		// loses its half pixel to integer division.
		int buttonLeft = (int) buttonTopCenter.getX() - bootButtonWidth/2;
		int buttonTop = (int) buttonTopCenter.getY();

		return new Rect(buttonLeft, buttonTop, buttonLeft + bootButtonWidth, buttonTop + bootButtonHeight);
	}


	protected PlayerInfo getPlayerInfoForPosition(PlayerPosition position) {
		// Linear scan that returns the first entry whose seat matches, or null when no entry
		// matches.
		for (PlayerInfo playerInfo : multiplayerState.getPlayerInfos()) {
			if (playerInfo.getPosition().equals(position)) {
				return playerInfo;
			}
		}

		return null;
	}

	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}

	public void setGameplayViewProvider(GameplayViewProvider gameplayViewProvider) {
		this.gameplayViewProvider = gameplayViewProvider;
	}

	public void setGameplayActivity(Activity gameplayActivity) {
		this.gameplayActivity = gameplayActivity;
	}

	public void setAppWindow(AppWindow appWindow) {
		this.appWindow = appWindow;
	}

	public void setMultiplayerState(MultiplayerState multiplayerState) {
		this.multiplayerState = multiplayerState;
	}

	public void setBootButtonPositioner(BootButtonPositioner bootButtonPositioner) {
		this.bootButtonPositioner = bootButtonPositioner;
	}

	public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
		this.multiplayerController = multiplayerController;
	}

	public void setLocalPlayer(Player localPlayer) {
		this.localPlayer = localPlayer;
	}

	@Override
	public boolean isAwaitingHumanPlayer() {
		return awaitingHumanPlayer;
	}
}
