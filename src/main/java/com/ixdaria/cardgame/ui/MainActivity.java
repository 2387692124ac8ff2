/*
 * Hosts the game's rendering surface and layers the menu, chat, score and multiplayer options
 * fragments, the navigation buttons and the banner ad tray over it. The constructor registers the
 * activity with DependencyInjector under several names and asks for its collaborators. onCreate
 * must then find them in place, since it uses the lifecycle manager at once. A set of visibility
 * flags and the visibleFragments tag set record what should be on screen; onSaveInstanceState
 * writes them and onCreate restores them. showFragment and hideFragment animate fragments in and
 * out, and updateButtonPositions and updateScoreboardContainer place the buttons and scoreboard
 * around the ad tray and safe-area insets.
 */
package com.ixdaria.cardgame.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.transition.Fade;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdaria.achievements.ui.AchievementActivity;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.AppWindow;
import com.ixdaria.android.AppWindowChangeObserver;
import com.ixdaria.android.Edge;
import com.ixdaria.android.Resources;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.BannerAdDelegate;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.EndCancelAnimatorListener;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.android.view.GameplayViewProvider;
import com.ixdaria.android.view.PriorityContainerLayout;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.options.EditProfilePromptDialog;
import com.ixdaria.cardgame.ui.options.OptionsActivity;
import com.ixdaria.cardgame.ui.options.SinglePlayerSetupDialog;
import com.ixdaria.cardgame.ui.statistics.StatisticsActivity;
import com.ixdaria.cardgame.ui.util.Appirater;
import com.ixdaria.cardgame.ui.view.CompanyInfoActivity;
import com.ixdaria.cardgame.ui.view.GameplayButton;
import com.ixdaria.cardgame.ui.view.HelpActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.MobileStormSurfaceView;
import com.ixdaria.multiplayer.ChatController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.ui.ChatActivity;
import com.ixdaria.multiplayer.ui.ChatFragment;
import com.ixdaria.multiplayer.ui.MultiplayerActivityResultHandler;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;
import com.ixdaria.multiplayer.ui.MultiplayerGameOptionsFragment;
import com.ixdaria.notification.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main activity for the game containing the main game Views.
 */
public class MainActivity extends AstarActivity implements GameplayViewProvider, MenuFragment.MenuFragmentInteractionListener, BannerAdDelegate, FullscreenAdDelegate, ChatActivity, AppWindowChangeObserver  {
    /**
     * Key in appKeyValueStore for how many times a single player game was started.
     * onSinglePlayerButtonPressed adds one on each press that passes the setup checks, and uses
     * the new count to decide on the profile prompt.
     */
    public static final String StartSinglePlayerCountKey = "StartSinglePlayerCountKey";

    private static final Logger logger = LoggerFactory.getLogger("MainActivity");
    /**
     * Bundle keys for the instance state. Each visibility flag below has one; onSaveInstanceState
     * writes them and onCreate reads them back.
     */
    private final static String MenuVisibleKey = "MenuVisible";
    private final static String LoadingScreenVisibleKey = "LoadingScreenVisibleKey";
    private final static String HomeButtonVisibleKey = "HomeButtonVisibleKey";
    private final static String ScoreButtonVisibleKey = "ScoreButtonVisibleKey";
    private final static String ChatButtonVisibleKey = "ChatButtonVisibleKey";
    private final static String MultiplayerGameOptionsButtonVisibleKey = "MultiplayerGameOptionsButtonVisibleKey";
    private final static String PlayingSinglePlayerGameKey = "PlayingSinglePlayerGameKey";
    private final static String VisibleFragmentsKey = "VisibleFragmentsKey";

    /**
     * AppConfig flag for the edit-profile prompt. onSinglePlayerButtonPressed registers a default
     * of true for it before reading it.
     */
    private final static String ShowEditProfilePromptAppConfigKey = "ShowEditProfilePrompt";

    /**
     * Used without null checks in onCreate, firstFrameRendered and the back handling, so injection
     * must have filled it before onCreate runs.
     */
    private CardGameLifecycleManager<?> cardGameLifecycleManager;

    /**
     * May be null; showChat reports its analytics context as "Unknown" in that case.
     */
    private CardGame game;

    private ChatController chatController;
    private MultiplayerActivityResultHandler multiplayerActivityResultHandler;
    private MultiplayerState multiplayerState;
    private Analytics analytics;
    private AppKeyValueStore appKeyValueStore;
    private MultiplayerConnectionController multiplayerConnectionController;
    protected MenuFragment menuFragment;
    private AdHelper adHelper;
    /**
     * Null-checked in showMenu before a pending fullscreen ad is cancelled.
     */
    private FullscreenAdController fullscreenAdController;
    private AppConfig appConfig;
    private AppWindow appWindow;
    private SafeArea safeArea;
    /**
     * Created in onCreate. updateBackPressedCallbackEnabled skips its work while this is still
     * null.
     */
    private OnBackPressedCallback backPressedCallback;

	// UI widget variables
	private MobileStormSurfaceView surfaceView;
	private PriorityContainerLayout gameplayContentContainer;
	private View loadingScreen;
	private ConstraintLayout rootContainer;
	private GameplayButton homeButton;
	private GameplayButton scoreButton;
	private GameplayButton chatButton;
    private GameplayButton multiplayerGameOptionsButton;
	/**
	 * Filled by showDebugButtons. A non-empty list makes later calls return early.
	 */
	private final List<Button> debugButtons = new ArrayList<>();
    /**
     * Set when the expert level is unlocked, cleared by showExpertUnlockedAlert. onResume checks
     * it so the alert still appears if the unlock arrived while the activity was not showing.
     */
    private boolean needsShowExpertUnlockedAlert = false;
    /**
     * Written only by updateButtonPositions and read by updateScoreboardContainer and
     * areNavButtonsBelowAdTray. The button layout must therefore be computed before the
     * scoreboard, as in onCreate and onAppWindowChanged.
     */
    private boolean navButtonsAreBelowAdTray;
	
	// UI state. These keys must be stored in the instance state by onSaveInstanceState(Bundle), etc.
	public Map<String,ViewPropertyAnimator> fragmentHideAnimations;
	/**
	 * Tags of fragments that should be visible. showFragment adds a tag before any transaction and
	 * hideFragment removes it at once. The delayed removals check this set, so a fragment shown
	 * again during its fade-out stays attached.
	 */
	public HashSet<String> visibleFragments;
    private boolean menuVisible;
    /**
     * Starts true so the loading screen covers the surface until the first frame is rendered.
     */
    private boolean loadingScreenVisible;
    private boolean homeButtonVisible;
    private boolean scoreButtonVisible;
    private boolean chatButtonVisible;
    private boolean multiplayerGameOptionsButtonVisible;
    private boolean playingSinglePlayerGame;

    /**
     * Set in onDestroy. After that, showFragment still records the tag but commits no
     * transactions.
     */
    private boolean mainActivityDestroyed;

	/**
	 * Runs before onCreate. It makes the activity available under each delegate and provider name
	 * and asks for its dependencies, then sets the starting visibility state.
	 */
	public MainActivity() {
		super();
		logger.trace("MainActivity.constructor");
		
		DependencyInjector.registerObject(this, "MainActivity");
		DependencyInjector.registerObject(this, "BannerAdActivity");
		DependencyInjector.registerObject(this, "BannerAdDelegate");
		DependencyInjector.registerObject(this, "FullscreenAdActivity");
		DependencyInjector.registerObject(this, "FullscreenAdDelegate");
		DependencyInjector.registerObject(this, "GameplayActivity");
		DependencyInjector.registerObject(this, "GameplayViewProvider");
        DependencyInjector.registerObjectInList(this, "AppWindowChangeObservers");
		DependencyInjector.requestInjection(this, "Analytics", "analytics");
		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");
		DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MenuFragment", "menuFragment");
		DependencyInjector.requestInjection(this, "MultiplayerActivityResultHandler", "multiplayerActivityResultHandler");
		DependencyInjector.requestInjection(this, "ChatController", "chatController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "AppWindow", "appWindow");
        DependencyInjector.requestInjection(this, "SafeArea", "safeArea");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, FullscreenAdController.class);
		
		// The second argument matches the handler methods appDidOpenURL(Notification) and
		// adsWereDeactivated(Notification) below.
		notificationCenter.addObserver(this, "appDidOpenURL", "AppDidOpenURLNotification");
        notificationCenter.addObserver(this, "adsWereDeactivated", "AdsWereDeactivated");

		fragmentHideAnimations = new HashMap<>();
		visibleFragments = new HashSet<>();
        menuVisible = false;
		// The loading screen stays visible until firstFrameRendered hides it.
		loadingScreenVisible = true;
		homeButtonVisible = false;
		scoreButtonVisible = false;
		chatButtonVisible = false;
		multiplayerGameOptionsButtonVisible = false;
		mainActivityDestroyed = false;
	}

	// A notification handler
	public void firstFrameRendered(Notification notification) {
		logger.trace("First frame rendered.");
		
		// Make sure this all runs on the UI thread
		if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
			throw new RuntimeException("Attempt to do UI stuff on non-UI thread.");
		}

		// Hide loading screen
		if (loadingScreenVisible) {
			hideLoadingScreen();
		}

        // Show the menu now
        if (menuVisible) {
            // Called only when the menu is visible, so each launch that lands on the menu reaches
            // Appirater.
            Appirater.appLaunched(this);
            cardGameLifecycleManager.tiltToMenuAngle();
        }

        // Resume transient state now
        if (cardGameLifecycleManager.canResumeMultiplayerGame()) {
            cardGameLifecycleManager.resumeMultiplayerGame();
        } else if (playingSinglePlayerGame) {
            cardGameLifecycleManager.resumeGame();
        }

	}

    /**
     * Button positions are recomputed first because updateScoreboardContainer reads the
     * navButtonsAreBelowAdTray value they set.
     */
    @Override
    public void onAppWindowChanged(AppWindow appWindow) {
        updateButtonPositions();
        updateScoreboardContainer();
    }

	//
	// View visibility mutation handlers
	//
	
	/**
	 * Hide loading screen.
	 */
	protected void hideLoadingScreen() {
        // Repeat calls do nothing. The flag is cleared before the fade starts, so a state save
        // during the fade already records the screen as hidden.
        if (!loadingScreenVisible) {
            return;
        }
        loadingScreenVisible = false;

		// Completion step: sets the screen GONE once it is transparent, so it stops covering the
		// surface and taking touches.
		Runnable runnable = () -> {
			loadingScreen.animate().cancel();
			loadingScreen.setVisibility(View.GONE);
		};
		
		// 500 ms fade to transparent. A ViewPropertyAnimator starts on its own on the next frame,
		// so no start() call is needed.
		loadingScreen.animate()
				.alpha(0f)
				.setDuration(500)
				.setListener(new EndCancelAnimatorListener(runnable));
	}
	
	/**
	 * Show the menu fragment with an animation.
	 */
	public void showMenu() {
        // Unlike hideMenu there is no guard. A repeat call reaches showFragment, which only fades
        // back the view of the already attached menu fragment.
        menuVisible = true;
		showFragment("MenuFragment", menuFragment, R.id.menuFragmentContainer);

        // Hide the gameplay content container once the menu has faded in
        gameplayContentContainer.animate().cancel();
        // No property changes here; the 400 ms animation only delays setting the container GONE
        // until the menu has faded in over it.
        gameplayContentContainer.animate()
				.setDuration(400)
				.withEndAction(() -> {
					gameplayContentContainer.setVisibility(View.GONE);
        				}).start();

		analytics.trackEvent("Pageview", new HashMap<String,Object>() {{ put("Page", "MainMenu"); }});
		// Returning to the menu drops any pending fullscreen ad.
		if (fullscreenAdController != null) {
            fullscreenAdController.cancelFullscreenAd();
        }
    }
	
	/**
	 * Hide the menu fragment.
	 */
	public void hideMenu() {
        // Returns early when the menu is already hidden, so the gameplay container is not faded in
        // a second time.
        if (!menuVisible) {
            return;
        }
        menuVisible = false;
		hideFragment("MenuFragment");

        // Fade in the gameplay content container so gameplay is visible
        gameplayContentContainer.animate().cancel();
        gameplayContentContainer.setVisibility(View.VISIBLE);
        // Reset to transparent first, so the fade always runs from 0 to 1 even if the container
        // was partly visible.
        gameplayContentContainer.setAlpha(0f);
        gameplayContentContainer.animate()
				.setDuration(500)
                .alpha(1f)
				.start();
    }

	/**
	 * Whether the menu is currently visible.
	 * @return True if it is visible.
	 */
	public boolean isMenuVisible() {
		return menuVisible;
	}
	
	//
	// Multiplayer game options
	//

    /**
     * Show the multiplayer game options UI.
     */
    public void showMultiplayerGameOptions(boolean animated) {
        // A new instance on every call. showFragment removes any other instance attached under the
        // same tag before adding this one.
        MultiplayerGameOptionsFragment multiplayerGameOptionsFragment = new MultiplayerGameOptionsFragment();
        multiplayerGameOptionsFragment.setGameplayPriority(GameplayViewPriority.MultiplayerGameOptions.getValue());
        showFragment("MultiplayerGameOptionsFragment", multiplayerGameOptionsFragment, R.id.gameplayContentContainer);
    }

    /**
     * Hide the multiplayer game options UI.
     */
    public void hideMultiplayerGameOptions() {
        hideFragment("MultiplayerGameOptionsFragment");
    }

	//
	// Chat
	//

	/**
	 * Show or hide the chat UI.
	 */
	public void toggleChat() {
		// Whether chat is shown is read from visibleFragments, so a chat still fading out counts
		// as hidden and a second tap shows it again.
		if (isChatVisible()) {
			hideChat();
			return;
		}
		showChat();
	}
	
	/**
	 * Whether the chat UI is currently visible.
	 * @return True if the chat is visible.
	 */
	public boolean isChatVisible() {
		// Checks the requested state, not the fragment manager, so this is true as soon as
		// showChat runs, even before the fragment is attached.
		return visibleFragments.contains("ChatFragment");
	}
	
	/**
	 * Show the chat UI.
	 */
	public void showChat() {
        // Context is "Multiplayer" or "Singleplayer" from the game, or "Unknown" while no game is
        // set.
        analytics.cacheEvent("Gameplay/ShowChat", new HashMap<String,Object>() {{
            put("Context", game != null ? (game.isMultiplayer() ? "Multiplayer" : "Singleplayer") : "Unknown");
        }});

		ChatFragment chatFragment = new ChatFragment();
		chatFragment.setGameplayPriority(GameplayViewPriority.ChatUI.getValue());
		showFragment("ChatFragment", chatFragment, R.id.gameplayContentContainer);
		// Runs after showFragment because the image depends on the tag now being in
		// visibleFragments.
		updateChatButtonImage();
	}

    /**
     * Update the chat button image to represent whether chat is currently visible, enabled or disabled.
     */
	protected void updateChatButtonImage() {
        // Three states: the close image while chat is open, otherwise an open or disabled image
        // depending on whether chat is enabled. The activated state follows whether chat is open.
        if (visibleFragments.contains("ChatFragment")) {
            chatButton.setImageResource(R.drawable.gameplay_button_chat_close);
            chatButton.setActivated(true);
        } else {
            if (chatController.isChatEnabled()) {
                chatButton.setImageResource(R.drawable.gameplay_button_chat_open);
            } else {
                chatButton.setImageResource(R.drawable.gameplay_button_chat_disabled);
            }
            chatButton.setActivated(false);
        }
    }

    @Override
    public void hideChat() {
        hideFragment("ChatFragment");
        updateChatButtonImage();
    }

    @Override
    public boolean areNavButtonsBelowAdTray() {
        return navButtonsAreBelowAdTray;
    }

    //
    // Score
    //

    /**
     * Create the Fragment that shows the player scores.
     * @return The newly-created Fragment.
     */
    public CardGameScoreFragment createScoreFragment() {
        throw new RuntimeException("Override in apps that have a score fragment");
    }

    public boolean isScoresVisible() {
        return visibleFragments.contains("ScoreFragment");
    }

    /**
     * Show the score UI.
     */
    public void showScores() {
        CardGameScoreFragment scoreFragment = createScoreFragment();
        analytics.cacheEvent("Gameplay/ShowScores", null);
        showFragment("ScoreFragment", scoreFragment, R.id.gameplayContentContainer);
        // Opening scores can change whether the lifecycle manager handles back, so the callback's
        // enabled state is recomputed.
        updateBackPressedCallbackEnabled();
    }

    /**
     * Hide the score UI.
     */
    public void hideScores() {
        hideFragment("ScoreFragment");
        // Closing scores can change whether the lifecycle manager handles back, so the callback's
        // enabled state is recomputed.
        updateBackPressedCallbackEnabled();
    }

	//
	// Fragment visibility management
	//

    /**
     * Show a fragment with an animation.
     * @param tag The fragment tag to use
     * @param fragment The Fragment object to add to the container
     * @param containerViewId The view ID of the container to add the fragment into
     */
	protected void showFragment(String tag, Fragment fragment, int containerViewId) {
		// The tag is recorded first and even after destruction, so visibility checks and the saved
		// state reflect the request.
		visibleFragments.add(tag);

		// If the fragment is in the process of being hidden (animating), cancel that animation
		if (fragmentHideAnimations.get(tag) != null) {
			fragmentHideAnimations.get(tag).cancel();
			fragmentHideAnimations.remove(tag);
		}

		// The view is null until the fragment has created it. It is re-enabled because
		// hideFragment disabled it.
		View view = fragment.getView();
		if (view != null) {
		    view.setEnabled(true);
        }

        boolean isCustomAnimatingFragment = fragment instanceof CustomAnimatingFragment;

		if (!mainActivityDestroyed) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			
			// The Fragment found by the tag should actually be the same Fragment that was passed in,
			// but let's check to make sure
			Fragment existingFragment = fragmentManager.findFragmentByTag(tag);
			// Callers such as showChat and showScores pass a new instance each time, so an older
			// instance under the same tag is removed before the new one is added.
			if (existingFragment != null && existingFragment != fragment) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.remove(existingFragment);
				fragmentTransaction.commitAllowingStateLoss();
			}
			
			// Show the Fragment if necessary
			if (fragment.getActivity() == null) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (!isCustomAnimatingFragment) {
                    Fade fadeInTransition = new Fade(Fade.IN);
                    fadeInTransition.setDuration(500);
                    Fade fadeOutTransition = new Fade(Fade.OUT);
                    fadeOutTransition.setDuration(500);
                    fragment.setEnterTransition(fadeInTransition);
                    fragment.setExitTransition(fadeOutTransition);
                }
				fragmentTransaction.add(containerViewId, fragment, tag);
				// commitAllowingStateLoss avoids an exception if this runs after the state was
				// saved. executePendingTransactions makes the view exist before animateIn is
				// called.
				fragmentTransaction.commitAllowingStateLoss();
				fragmentManager.executePendingTransactions();
				if (isCustomAnimatingFragment) {
				    ((CustomAnimatingFragment)fragment).animateIn();
                }
			} else {
				// Already attached, for example caught during its fade-out. setListener(null)
				// replaces the hide listener on the view's animator, so the delayed removal no
				// longer fires for it.
				if (view != null) {
                    if (isCustomAnimatingFragment) {
                        ((CustomAnimatingFragment)fragment).animateIn();
				    } else {
                        view.animate()
                                .alpha(1f)
                                .setDuration(500)
                                .setListener(null);
                    }
				}
			}
		}
	}

    /**
     * Hide a fragment with an animation.
     * @param tag The tag of the fragment to hide.
     */
	protected void hideFragment(String tag) {
		visibleFragments.remove(tag);

		FragmentManager fragmentManager = getSupportFragmentManager();

		final Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			View view = fragment.getView();
			
			// Only fragments attached to this activity are touched.
			if (this == fragment.getActivity()) {
				if (view != null) {
                    // Disabled right away, so the fragment ignores input while it fades.
                    view.setEnabled(false);
                    if (fragment instanceof CustomAnimatingFragment) {
                        ((CustomAnimatingFragment)fragment).animateOut(() -> {
                            // The exit transition is cleared before removal, so a fragment that
                            // has already animated itself out does not play a second fade.
                            if (this == fragment.getActivity() && !visibleFragments.contains(tag)) {
                                fragment.setExitTransition(null);
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.remove(fragment);
                                fragmentTransaction.commitAllowingStateLoss();
                                fragmentManager.executePendingTransactions();
                            }
                        });
                    } else {
                        // Kept in fragmentHideAnimations so showFragment can cancel it if the same
                        // tag is shown before the 500 ms end.
                        ViewPropertyAnimator animator = view.animate()
                                .alpha(0f)
                                .setDuration(500)
                                .setListener(new EndCancelAnimatorListener(() -> {
                                    // The map entry is dropped first, whether or not the fragment
                                    // is then removed.
                                    fragmentHideAnimations.remove(tag);
                                    if (this == fragment.getActivity() && !visibleFragments.contains(tag)) {
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.remove(fragment);
                                        fragmentTransaction.commitAllowingStateLoss();
                                        fragmentManager.executePendingTransactions();
                                    }
                                }));
                        fragmentHideAnimations.put(tag, animator);
                    }
				} else {
					// Hide the fragment, removing it from the UI altogether - it'll be added again if it's shown later
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.remove(fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                    fragmentManager.executePendingTransactions();
				}
			}
		}
	}

    //
    // UI element visibility management
    //

    /**
     * Hide the home button.
     */
    public void hideHomeButton(boolean animated) {
        // Each show or hide sets its flag before touching the view, so a state save mid-animation
        // stores the target state.
        homeButtonVisible = false;
        hideButton(homeButton, animated);
    }

    /**
     * Show the home button.
     */
    public void showHomeButton(boolean animated) {
        homeButtonVisible = true;
        showButton(homeButton, animated);
    }

    /**
     * Hide the score button.
     */
    public void hideScoreButton(boolean animated) {
        scoreButtonVisible = false;
        hideButton(scoreButton, animated);
    }

    /**
     * Show the score button.
     */
    public void showScoreButton(boolean animated) {
        scoreButtonVisible = true;
        showButton(scoreButton, animated);
    }

    /**
     * Hide the chat button.
     */
    public void hideChatButton(boolean animated) {
        chatButtonVisible = false;
        // The scoreboard update waits for the completion step. In landscape
        // updateScoreboardContainer also checks chatButton.getVisibility(), which stays VISIBLE
        // until the fade ends and sets it GONE.
        hideButton(chatButton, animated, ()-> updateScoreboardContainer());
    }

    /**
     * Show the chat button.
     */
    public void showChatButton(boolean animated) {
        // The scoreboard can be updated at once here because chatButtonVisible is already true.
        chatButtonVisible = true;
        updateChatButtonImage();
        showButton(chatButton, animated);
        updateScoreboardContainer();
    }

    /**
     * Builds a vertical column of numbered buttons in the gameplay container; each tap posts
     * DebugButtonTapped with the button's index.
     */
    public void showDebugButtons() {
        if (!debugButtons.isEmpty()) {
            return;
        }

        Resources.dimenPx(R.dimen.gameplay_navigation_element_margin);
        Resources.dimenPx(R.dimen.gameplay_navigation_button_size);

        ViewGroup container = findViewById(R.id.gameplayContentContainer);
        View topLeftContentContainer = findViewById(R.id.topLeftContentContainer);

        LinearLayout linearLayout = new LinearLayout(this);
        // Stored so applyInsets can pad the column with the left inset; -1 means no column was
        // created.
        linearLayout.setId(DebugButtonContainerId = View.generateViewId());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // The number of buttons created is DebugButtonCount.
        if (DebugButtonCount > 0) {
            for (int i = 0; i < DebugButtonCount; ++i) {
                final Button button = new Button(this);
                button.setId(View.generateViewId());
                button.setText("Button " + i);
                // A final copy of the loop index for the click lambda.
                final int buttonId = i;
                button.setOnClickListener((View view)-> onDebugButtonTapped(buttonId, (Button)view));
                linearLayout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                debugButtons.add(button);
            }
        }

        // Keeps the column's top margin equal to the bottom coordinate of the top-left container,
        // so a bottom of 180 px gives a top margin of 180. The comparison avoids requesting a new
        // layout when nothing changed.
        topLeftContentContainer.addOnLayoutChangeListener((View view, int l, int t, int r, int b, int ol, int ot, int or, int ob)-> {
            // Keep the debug buttons just below the top left content container
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)linearLayout.getLayoutParams();
            if (layoutParams.topMargin != b) {
                layoutParams.topMargin = b;
                linearLayout.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Static, so the id is shared by every instance of this activity class.
     */
    private static int DebugButtonContainerId = -1;
    private static final int DebugButtonCount = 0;

    private void onDebugButtonTapped(int pressedButtonId, View view) {
        Map<String,Object> userInfo = new HashMap<>();
        userInfo.put("ButtonId", pressedButtonId);
        // Posted with no sender; listeners read the index from "ButtonId".
        notificationCenter.postNotification("DebugButtonTapped", null, userInfo);
    }

    /**
     * Update the position of the score container based on the size of all the other visible UI elements.
     */
    private void updateScoreboardContainer() {
        if (appWindow == null || safeArea == null) {
            return;
        }

        Rect safeRect = safeArea.createInsetRectPx(appWindow.getWidthPx(), appWindow.getHeightPx());

        int gameplayContainerWidth = safeRect.width();
        // Without an ad, each side of the screen gets half the safe width.
        float spaceWithoutAdShowing = gameplayContainerWidth / 2f;

        int buttonSize = Resources.dimenPx(R.dimen.gameplay_navigation_button_size);
        int margin = Resources.dimenPx(R.dimen.gameplay_navigation_element_margin);
        int adHeight = Resources.dimenPx(R.dimen.banner_ad_tray_height);
        int scoreboardWidth = Resources.dimenPx(R.dimen.scoreboard_width);

        int scoreboardHorizontalMargin = margin;
        int scoreboardVerticalMargin = margin;

        // An active ad tray in the middle leaves only what remains on either side of it.
        if (adHelper.isAdvertisingActive()) {
            // If the ad is visible, it occupies the middle of the screen
            spaceWithoutAdShowing = (gameplayContainerWidth - Resources.dimenPx(R.dimen.banner_ad_tray_width)) / 2f;
        }

        int neededWidthForScoreboardInLandscape = margin + margin + scoreboardWidth;

        int neededHeightForScoreboardBelowButtons = margin + buttonSize;

        // In portrait the scoreboard always sits below the ad tray, and moves left past the chat
        // button when that button is shown.
        if (appWindow.isPortrait()) {
            boolean topButtonVisible = chatButtonVisible;
            if (topButtonVisible) {
                // The chat button is at the top
                scoreboardHorizontalMargin = buttonSize + margin + margin;
            }

            scoreboardVerticalMargin = margin + adHeight;
        } else {
            // Also counts a chat button still visible while it fades out, so the scoreboard does
            // not overlap it.
            if (chatButtonVisible || chatButton.getVisibility() == View.VISIBLE) {
                int neededWidthForScoreboardToLeftOfButtons = margin + margin + scoreboardWidth;
                int availableSpaceToLeftOfButtons = (int) (spaceWithoutAdShowing - margin - buttonSize);

                if (availableSpaceToLeftOfButtons >= neededWidthForScoreboardToLeftOfButtons) {
                    scoreboardHorizontalMargin = buttonSize + margin + margin;
                } else if (navButtonsAreBelowAdTray) {
                    scoreboardHorizontalMargin = buttonSize + margin + margin;
                    scoreboardVerticalMargin = margin + adHeight;
                } else {
                    // Not enough horizontal space: place the scoreboard below the ad tray or the buttons, whichever is lower
                    if (adHeight > neededHeightForScoreboardBelowButtons) {
                        scoreboardVerticalMargin = margin + adHeight;
                    } else {
                        scoreboardVerticalMargin = margin + buttonSize + margin;
                    }
                }
            } else {
                // No buttons in the top left

                if (spaceWithoutAdShowing >= neededWidthForScoreboardInLandscape) {
                    // Enough room beside the ad tray
                    scoreboardVerticalMargin = margin;
                } else {
                    scoreboardVerticalMargin = margin + adHeight;
                }
            }
        }

        // Insets are added last, so every case above is measured from the safe-area edges. The
        // container is placed by its right and top margins.
        scoreboardHorizontalMargin += safeArea.getRightInsetPx();
        scoreboardVerticalMargin += safeArea.getTopInsetPx();

        View scoreboardContainer = findViewById(R.id.scoreboardContainer);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)scoreboardContainer.getLayoutParams();
        layoutParams.rightMargin = scoreboardHorizontalMargin;
        layoutParams.topMargin = scoreboardVerticalMargin;
        scoreboardContainer.setLayoutParams(layoutParams);
    }

    public void hideMultiplayerGameOptionsButton(boolean animated) {
        multiplayerGameOptionsButtonVisible = false;
        hideButton(multiplayerGameOptionsButton, animated);
    }

    public void showMultiplayerGameOptionsButton(boolean animated) {
        multiplayerGameOptionsButtonVisible = true;
        showButton(multiplayerGameOptionsButton, animated);
    }

    /**
     * Hides the button without a completion step.
     */
    protected void hideButton(ImageButton button, boolean animated) {
        hideButton(button, animated, null);
    }

    /**
     * Taps stop at once. Even with animated false, the duration-0 animator sets GONE and runs the
     * completion on a later frame, not before this method returns.
     */
    protected void hideButton(ImageButton button, boolean animated, Runnable completionBlock) {
        button.setEnabled(false);
        button.setClickable(false);
        if (animated) {
            button.animate().alpha(0f).setDuration(500).withEndAction(()-> {
                button.setVisibility(View.GONE);
                if (completionBlock != null) {
                    completionBlock.run();
                }
            }).start();
        } else {
            button.animate().alpha(0f).setDuration(0).withEndAction(()->{
                button.setVisibility(View.GONE);
                if (completionBlock != null) {
                    completionBlock.run();
                }
            }).start();
        }
    }

    /**
     * Made VISIBLE and clickable before fading in, so the button can be tapped during the fade.
     */
    protected void showButton(ImageButton button, boolean animated) {
        button.setEnabled(true);
        button.setClickable(true);
        button.setVisibility(View.VISIBLE);
        if (animated) {
            button.animate().alpha(1f).setDuration(500).start();
        } else {
            button.animate().alpha(1f).setDuration(0).start();
        }
    }

    //
	// User interaction methods
	//

	@Override
	public void onSinglePlayerButtonPressed() {
		// Presses are ignored until the lifecycle manager reports it is ready to start a game.
		if (!cardGameLifecycleManager.isReadyToStartGame()) {
			logger.debug("Ignoring Single Player button: scene graph not initialized yet.");
			return;
		}

		boolean needsSetupFlow = appKeyValueStore.getBoolean("NeedsSinglePlayerSetupFlow");
		boolean needsAIUpgradeFlow = appKeyValueStore.getBoolean("NeedsSinglePlayerAIUpgradeFlow");

		// Either setup flow erases any saved game before its dialog opens.
		if (needsSetupFlow || needsAIUpgradeFlow) {
			cardGameLifecycleManager.eraseSavedGame();
			new SinglePlayerSetupDialog(this, needsAIUpgradeFlow).show();
		} else {
			appConfig.registerDefaultValue(ShowEditProfilePromptAppConfigKey, true);
			// A stored count of 6 becomes 7 here and can trigger the prompt; the 8th press skips
			// it, since only exactly 7 matches.
			int startSinglePlayerCount = appKeyValueStore.getInt(StartSinglePlayerCountKey) + 1;
            appKeyValueStore.setInt(StartSinglePlayerCountKey, startSinglePlayerCount);

			if (startSinglePlayerCount == 7 && appConfig.getBoolean(ShowEditProfilePromptAppConfigKey)) {
				String asHumanName = appKeyValueStore.getString("ASHumanNameKey");
				// A null or empty stored name counts as no profile. In that case the prompt
				// replaces starting the game on this press.
				if (asHumanName == null || asHumanName.length() == 0) {
					new EditProfilePromptDialog(this).show();
					return;
				}
			}

			cardGameLifecycleManager.onSinglePlayerButtonPressed();
		}
	}

	@Override
	public void onMultiplayerButtonPressed() {
		// Only shows an information dialog here; no multiplayer connection is attempted.
		if (AndroidUtils.isFirebaseTestLabSession()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Multiplayer Not Available");
			builder.setMessage("Multiplayer is not available for Firebase Test Lab sessions.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
			return;
		}

		multiplayerConnectionController.connectToMultiplayer(MultiplayerConnectionController.MultiplayerConnectionMode.MultiplayerMenu);
	}

	@Override
	public void onOptionsButtonPressed() {
		// Starting another activity pauses this one, so mainActivityShowing stays false until it
		// resumes.
		Intent intent = new Intent(this, OptionsActivity.class);
		startActivity(intent);
	}

	@Override
	public void onAchievementsButtonPressed() {
		Intent intent = new Intent(this, AchievementActivity.class);
		startActivity(intent);
	}

	@Override
	public void onStatisticsButtonPressed() {
		Intent intent = new Intent(this, StatisticsActivity.class);
		startActivity(intent);
	}

	@Override
	public void onHelpButtonPressed() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

    @Override
    public void onCompanyInfoButtonPressed() {
        Intent intent = new Intent(this, CompanyInfoActivity.class);
        startActivity(intent);
    }

    public void onHomeButtonPressed() {
        // The home button does what back does, but only while the lifecycle manager handles back;
        // otherwise it does nothing.
        if (cardGameLifecycleManager.shouldHandleBackButton()) {
            cardGameLifecycleManager.handleBackButton();
        }
    }

    public void onScoreButtonPressed() {
        // Scores are opened through the lifecycle manager rather than by calling showScores here
        // directly.
        cardGameLifecycleManager.showScores(false);
    }

    public void updateBackPressedCallbackEnabled() {
        if (backPressedCallback != null) {
            // When disabled, a back press skips this callback and the dispatcher's default
            // handling applies.
            backPressedCallback.setEnabled(cardGameLifecycleManager.shouldHandleBackButton());
        }
    }



    //
	// Lifecycle methods
	//
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the back callback, the layout, the view lookups and the restored flags
		// must all be in place before the buttons and fragments are applied below.
		super.onCreate(savedInstanceState);
        AndroidUtils.setMainActivityAppWindow((AppWindow)DependencyInjector.getObjectWithGlobalId("AppWindow"));
        // Starts enabled according to the lifecycle manager. updateBackPressedCallbackEnabled
        // keeps it current later.
        backPressedCallback = new OnBackPressedCallback(cardGameLifecycleManager.shouldHandleBackButton()) {
            @Override
            public void handleOnBackPressed() {
                cardGameLifecycleManager.handleBackButton();
            }
        };
        // Passing this activity as lifecycle owner ties the callback to the activity's lifecycle.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        AdManagementUtil.initializeAdSdks();
        logger.trace("MainActivity.onCreate: savedInstanceState={}", savedInstanceState);

		// Must come before any findViewById call below.
		setContentView(R.layout.main_layout);

		surfaceView = findViewById(R.id.mobileStormSurfaceView);
		gameplayContentContainer = findViewById(R.id.gameplayContentContainer);
		loadingScreen = findViewById(R.id.loadingScreen);
		rootContainer = findViewById(R.id.rootContainer);

        homeButton = findViewById(R.id.buttonHome);
        homeButton.setOnClickListener(view -> this.onHomeButtonPressed());

        scoreButton = findViewById(R.id.buttonScore);
        scoreButton.setOnClickListener(view -> this.onScoreButtonPressed());

        chatButton = findViewById(R.id.buttonChat);
        chatButton.setOnClickListener(view -> toggleChat());

		ViewGroup adTrayContainer = findViewById(R.id.bannerAdTrayContainer);
        // Makes the tray container available to other injected objects under this name.
        DependencyInjector.registerObject(adTrayContainer, "BannerAdTrayContainer");
		gameplayContentContainer.setPriority(GameplayViewPriority.AdTray.getValue(), adTrayContainer);

		ViewGroup chatButtonContainer = findViewById(R.id.chatButtonContainer);
		gameplayContentContainer.setPriority(GameplayViewPriority.ChatButton.getValue(), chatButtonContainer);

        multiplayerGameOptionsButton = findViewById(R.id.buttonMultiplayerGameOptions);
        multiplayerGameOptionsButton.setOnClickListener(view -> showMultiplayerGameOptions(false));

		// Registered here rather than in the constructor; its handler uses the views looked up
		// above.
		notificationCenter.addObserver(this, "firstFrameRendered", "FirstFrameRendered");
		
		// Restore any visible fragment objects
		if (savedInstanceState != null) {
            // Restores the flags written by onSaveInstanceState.
            menuVisible = savedInstanceState.getBoolean(MenuVisibleKey);
			loadingScreenVisible = savedInstanceState.getBoolean(LoadingScreenVisibleKey);
			homeButtonVisible = savedInstanceState.getBoolean(HomeButtonVisibleKey);
			scoreButtonVisible = savedInstanceState.getBoolean(ScoreButtonVisibleKey);
			chatButtonVisible = savedInstanceState.getBoolean(ChatButtonVisibleKey);
			multiplayerGameOptionsButtonVisible = savedInstanceState.getBoolean(MultiplayerGameOptionsButtonVisibleKey);
			playingSinglePlayerGame = savedInstanceState.getBoolean(PlayingSinglePlayerGameKey);

            if (savedInstanceState.containsKey(VisibleFragmentsKey)) {
                // Copied into a new HashSet rather than keeping the set read from the Bundle.
                visibleFragments = new HashSet<>((Set<String>) savedInstanceState.getSerializable(VisibleFragmentsKey));
            }

			// A resumable single player game keeps the menu hidden. Otherwise the menu comes back
			// and every button flag is cleared, so the code below hides all of them.
			if (playingSinglePlayerGame && cardGameLifecycleManager.canResumeGame()) {
                hideMenu();
			} else {
                showMenu();
				homeButtonVisible = false;
				scoreButtonVisible = false;
				chatButtonVisible = false;
				multiplayerGameOptionsButtonVisible = false;
				playingSinglePlayerGame = false;
			}

			// On restore the loading screen is removed without the fade.
			if (!loadingScreenVisible) {
				loadingScreen.setVisibility(View.GONE);
			}
		}
		
		// Each button is applied without animation. A hidden chat button also hides the chat
		// fragment, and a hidden options button hides the options fragment.
		if (homeButtonVisible) {
            showHomeButton(false);
		} else {
            hideHomeButton(false);
		}

        if (scoreButtonVisible) {
            showScoreButton(false);
        } else {
            hideScoreButton(false);
        }

        if (chatButtonVisible) {
            showChatButton(false);
		} else {
            hideChatButton(false);
            hideChat();
		}

        if (multiplayerGameOptionsButtonVisible) {
            showMultiplayerGameOptionsButton(false);
        } else {
            hideMultiplayerGameOptionsButton(false);
            hideMultiplayerGameOptions();
        }

		// A fresh launch always starts on the menu.
		if (savedInstanceState == null) {
            showMenu();
        }
		
		// Rejoins when the shared multiplayer state still holds a table or a game.
		if (multiplayerState.getCurrentTable() != null || multiplayerState.getGame() != null) {
			cardGameLifecycleManager.joinMultiplayerTable();
		}

		// Button positions first, because the scoreboard reads navButtonsAreBelowAdTray.
		updateButtonPositions();
        updateScoreboardContainer();

		FragmentManager fragmentManager = getSupportFragmentManager();
		// A leftover progress fragment under this tag is removed rather than shown again.
		Fragment multiplayerProgressFragment = fragmentManager.findFragmentByTag("MultiplayerModalProgress");
		if (multiplayerProgressFragment != null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.remove(multiplayerProgressFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}

		// The launch intent's URL is handled the same way as one delivered later through
		// onNewIntent.
		onReceivedIntent(getIntent());
        updateBackPressedCallbackEnabled();
    }

    /**
     * Works in dp, unlike updateScoreboardContainer. In portrait the buttons stay in a row below
     * the ad tray. In landscape, with a margin of 10, a button of 50, a width of 800 and a tray of
     * 468, the space is 166. That is short of the 230 a row needs but covers the 70 a column
     * needs, so the buttons form a column with no offset.
     */
    private void updateButtonPositions() {
        if (appWindow == null) {
            return;
        }

        ConstraintLayout rootContainer = findViewById(R.id.rootContainer);
        LinearLayout topLeftContainer = findViewById(R.id.topLeftContentContainer);
        FrameLayout chatButtonContainer = findViewById(R.id.chatButtonContainer);

        float buttonSize = Resources.dimenDp(R.dimen.gameplay_navigation_button_size);
        float margin = Resources.dimenDp(R.dimen.gameplay_navigation_element_margin);
        float gameplayContainerWidth;
        float spaceWithoutAdShowing;

        int orientation = LinearLayout.HORIZONTAL;
        // In portrait the nav buttons always sit below the ad tray
        boolean adOffsetNeeded = true;

        if (!appWindow.isPortrait()) {
            gameplayContainerWidth = appWindow.getWidthDp();
            spaceWithoutAdShowing = gameplayContainerWidth / 2f;
            if (adHelper.isAdvertisingActive()) {
                // If the ad is visible, it occupies the middle of the screen
                spaceWithoutAdShowing = (appWindow.getWidthDp() - Resources.dimenDp(R.dimen.banner_ad_tray_width)) / 2f;
            }

            int neededWidthForButtonColumnInLandscape = (int)(margin + margin + buttonSize);
            // Four buttons with three margins between them.
            int neededWidthForButtonsInLandscape = (int)(buttonSize + margin + buttonSize + margin + buttonSize + margin + buttonSize);

            if (spaceWithoutAdShowing >= neededWidthForButtonsInLandscape) {
                // Enough room for buttons!
                orientation = LinearLayout.HORIZONTAL;
                adOffsetNeeded = false;
            } else if (spaceWithoutAdShowing >= neededWidthForButtonColumnInLandscape) {
                // Room for a single column of buttons
                orientation = LinearLayout.VERTICAL;
                adOffsetNeeded = false;
            } else {
                // Not enough room beside the ad, so have the buttons start below it
                orientation = LinearLayout.HORIZONTAL;
                adOffsetNeeded = true;
            }
        }

        // Shared with updateScoreboardContainer and areNavButtonsBelowAdTray.
        navButtonsAreBelowAdTray = adOffsetNeeded;

        FrameLayout.LayoutParams topLeftContainerLayoutParams = (FrameLayout.LayoutParams)topLeftContainer.getLayoutParams();
        // The offset is the tray height in pixels, or 0 when the buttons fit beside the tray.
        topLeftContainerLayoutParams.topMargin = adOffsetNeeded ? Resources.dimenPx(R.dimen.banner_ad_tray_height) : 0;
        topLeftContainer.setOrientation(orientation);

        FrameLayout.LayoutParams chatButtonContainerLayoutParams = (FrameLayout.LayoutParams)chatButtonContainer.getLayoutParams();
        // The chat button container gets the same top offset as the top-left container.
        chatButtonContainerLayoutParams.topMargin = adOffsetNeeded ? Resources.dimenPx(R.dimen.banner_ad_tray_height) : 0;
    }

    @Override
    protected void applyInsets(SafeArea safeArea) {
        // The menu container is padded on every edge; the other containers only on the edges they
        // touch.
        LayoutUtils.applyPaddingIfChanged(findViewById(R.id.menuFragmentContainer), safeArea.getInsetsPx());
        LayoutUtils.applyPaddingIfChanged(findViewById(R.id.topLeftContentContainer), safeArea.getInsetsPx(), new Edge[]{Edge.Left, Edge.Top});
        LayoutUtils.applyPaddingIfChanged(findViewById(R.id.bannerAdTrayContainer), safeArea.getInsetsPx(), new Edge[]{Edge.Top});
        LayoutUtils.applyPaddingIfChanged(findViewById(R.id.chatButtonContainer), safeArea.getInsetsPx(), new Edge[]{Edge.Right, Edge.Top});

        // Pads the debug column only if showDebugButtons has created it.
        if (DebugButtonContainerId != -1) {
            LayoutUtils.applyPaddingIfChanged(findViewById(DebugButtonContainerId), safeArea.getInsetsPx(), new Edge[]{Edge.Left});
        }

        ProgressBar loadingProgressBar = findViewById(R.id.loadingProgressBar);
        if (loadingProgressBar != null) {
            LayoutUtils.applyPaddingIfChanged(loadingProgressBar, safeArea.getInsetsPx());
        }

        // Runs after the padding changes, since the scoreboard position depends on the same
        // insets.
        updateScoreboardContainer();

        // Posted so the container's size is read on a later pass of the main thread. The tray's
        // left margin is the inset rectangle's centerX minus half the tray width: a rectangle from
        // 100 to 2000 with an 800 px tray gives 650.
        getGameplayContentContainer().post(() -> {
            View gameplayContentContainer = getGameplayContentContainer();
            View bannerAdTrayContainer = findViewById(R.id.bannerAdTrayContainer);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)bannerAdTrayContainer.getLayoutParams();
            Rect safeRect = this.safeArea.createInsetRectPx(gameplayContentContainer.getWidth(), gameplayContentContainer.getHeight());
            layoutParams.leftMargin = safeRect.centerX() - Resources.dimenPx(R.dimen.banner_ad_tray_width)/2;
            bannerAdTrayContainer.setLayoutParams(layoutParams);
        });
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later intents take the same URL path as the launch intent.
		onReceivedIntent(intent);
	}

	/**
	 * Post the intent's data URL (if any) as an AppDidOpenURLNotification.
	 * @param intent The intent that was just sent to the MainActivity.
	 */
	protected void onReceivedIntent(Intent intent) {
		Uri data = intent.getData();
		if (data != null) {
			Map<String,Object> userInfo = new HashMap<>();
			userInfo.put("AppDidOpenURLUserInfoKey", data);
			notificationCenter.postNotification("AppDidOpenURLNotification", this, userInfo);
		}
	}

	/**
	 * A notification handler
	 */
	public void appDidOpenURL(Notification notification) {
	    Uri uri = (Uri)notification.getUserInfoKey("AppDidOpenURLUserInfoKey");
	    if (uri != null) {
	    	
	    	// Attempt to unlock Expert AI
	    	if (appKeyValueStore.getBoolean("ExpertAILevelLocked") && (
	    			(uri.getHost() != null && uri.getHost().equals("unlockExpertAI")) || (uri.getQuery() != null && uri.getQuery().equals("unlockExpertAI")))
	    			) {
	            appKeyValueStore.setBoolean("ExpertAILevelLocked", false);
	            needsShowExpertUnlockedAlert = true;
	            if (mainActivityShowing) {
	            	showExpertUnlockedAlert();
	            }
	    	}
	    }
	}

	/**
	 * Handle notification when ads were deactivated, so the scoreboard position can be updated.
	 */
	public void adsWereDeactivated(Notification notification) {
	    // The tray no longer takes space, so the scoreboard is placed again.
	    updateScoreboardContainer();
	}

    //
    // Ad helper
    //

    // BannerAdDelegate methods

	@Override
	public void bannerAdWillBecomeActive() {
	}

	@Override
	public void bannerAdDidDisplay() {
	}

	@Override
	public void bannerAdFinished() {
	}

	@Override
	protected boolean usesBackgroundGradient() {
		return false;
	}

	@Override
	protected void onDestroy() {
		// Set after super.onDestroy(); showFragment checks it before committing transactions.
		super.onDestroy();
		mainActivityDestroyed = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    //
	// Activity lifecycle methods
	//

	private boolean mainActivityShowing;

	@Override
	protected void onPause() {
		super.onPause();
		mainActivityShowing = false;
		// The surface view is paused and resumed together with the activity.
		surfaceView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mainActivityShowing = true;

		// Shows an unlock that arrived while the activity was not showing.
		if (needsShowExpertUnlockedAlert) {
			showExpertUnlockedAlert();
		}

		surfaceView.onResume();
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		logger.trace("MainActivity.onSaveInstanceState");
        outState.putBoolean(MenuVisibleKey, menuVisible);
        outState.putBoolean(LoadingScreenVisibleKey, loadingScreenVisible);
		outState.putBoolean(HomeButtonVisibleKey, homeButtonVisible);
		outState.putBoolean(ScoreButtonVisibleKey, scoreButtonVisible);
		outState.putBoolean(ChatButtonVisibleKey, chatButtonVisible);
		outState.putBoolean(MultiplayerGameOptionsButtonVisibleKey, multiplayerGameOptionsButtonVisible);
		outState.putBoolean(PlayingSinglePlayerGameKey, playingSinglePlayerGame);

		// Save the visible fragment objects
		outState.putSerializable(VisibleFragmentsKey, visibleFragments);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Passes the permission result on as a notification with the keys "requestCode",
		// "permissions" and "grantResults".
		notificationCenter.postNotification("ActivityGotPermissionsRequestResult", this, new HashMap<String,Object>() {{
            put("requestCode", requestCode);
            put("permissions", permissions);
            put("grantResults", grantResults);
        }});
	}
	
	//
	// FullscreenAdDelegate implementation
	//
	
	@Override
	public void fullscreenAdWillShow() {
		logger.trace("fullscreenAdWillShow");
	}
	
	@Override
	public void fullscreenAdWasDismissed() {
		// Dismissal leads to continueGameAfterFullscreenAd.
		continueGameAfterFullscreenAd();
	}
	
	private void continueGameAfterFullscreenAd() {
		
	}

	//
	// UI helpers
	//

    @SuppressWarnings("unused")
	private void debugDisplayDetails(Configuration newConfig) {
    	float aspectRatio = appWindow.getAspectRatio();
        int orientation = newConfig.orientation;
        String msg = (orientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : (orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "")) + " " + aspectRatio + " - " + appWindow.getWidthPx() + "x" + appWindow.getHeightPx();
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
    }

	//
	// Accessors
	//

	public boolean isMainActivityShowing() {
		return mainActivityShowing;
	}

	@Override
	public PriorityContainerLayout getGameplayContentContainer() {
		// Looked up on each call. After onCreate it returns the same view held in
		// gameplayContentContainer.
		return (PriorityContainerLayout)findViewById(R.id.gameplayContentContainer);
	}

	protected void showExpertUnlockedAlert() {
        // Cleared first, so onResume does not show the alert again.
        needsShowExpertUnlockedAlert = false;
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Expert AI Unlocked");
        builder.setMessage("Expert skill level for AI opponents is now unlocked. You can select the skill level in the Options.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
	}

    /**
     * Set the AppConfig to use in this view.
     *
     * @param appConfig The AppConfig to use.
     */
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

	/**
	 * Set the AppWindow to use in this view.
	 *
	 * @param appWindow The AppWindow to use.
	 */
	public void setAppWindow(AppWindow appWindow) {
		this.appWindow = appWindow;
	}

	/**
	 * Set the SafeArea to use in this view.
	 *
	 * @param safeArea The SafeArea to use.
	 */
	public void setSafeArea(SafeArea safeArea) {
		this.safeArea = safeArea;
	}

	public void setCardGameLifecycleManager(CardGameLifecycleManager<?> cardGameLifecycleManager) {
        this.cardGameLifecycleManager = cardGameLifecycleManager;
    }

    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
		this.multiplayerConnectionController = multiplayerConnectionController;
	}

	public void setAdHelper(AdHelper adHelper) {
		this.adHelper = adHelper;
	}

	public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
		this.appKeyValueStore = appKeyValueStore;
	}

	public void setAnalytics(Analytics analytics) {
		this.analytics = analytics;
	}

	public void setMultiplayerActivityResultHandler(MultiplayerActivityResultHandler multiplayerActivityResultHandler) {
		this.multiplayerActivityResultHandler = multiplayerActivityResultHandler;
	}

	public void setChatController(ChatController chatController) {
		this.chatController = chatController;
	}

    public void setMenuFragment(MenuFragment menuFragment) {
        this.menuFragment = menuFragment;
    }

	public void setFullscreenAdController(FullscreenAdController fullscreenAdController) {
		this.fullscreenAdController = fullscreenAdController;
	}

	public void setMultiplayerState(MultiplayerState multiplayerState) {
		this.multiplayerState = multiplayerState;
	}

	public void setPlayingSinglePlayerGame(boolean playingSinglePlayerGame) {
		// Saved with the instance state. After a restore, onCreate and firstFrameRendered use it
		// to decide whether to resume the single player game.
		this.playingSinglePlayerGame = playingSinglePlayerGame;
	}

	public boolean isMainActivityDestroyed() {
		return mainActivityDestroyed;
	}

	public boolean isReadyForGameplay() {
	    // Depends on surfaceView, so it is only valid after onCreate.
	    return surfaceView.isRenderingActive();
    }

	public void setGame(CardGame game) {
		this.game = game;
	}
}
