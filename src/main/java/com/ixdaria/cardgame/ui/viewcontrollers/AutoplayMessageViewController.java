/*
 * Shows a full-screen overlay message while a hand plays automatically, with the text supplied by
 * subclasses through getAutoplayText. The "AutoplayStarted" and "AutoplayEnded" notifications
 * drive beginAutoplay and endAutoplay. Those two methods keep isAutoplaying and
 * currentAutoplayText, which the show, hide and view-initialized hooks read. The view is built
 * lazily by the base class's initializeView, which calls setupRootViewAndContainer and then
 * onViewInitialized. This lets text set while no view existed be restored once the view is built.
 * Every fade uses Durations.viewControllerFadeMs.
 */
package com.ixdaria.cardgame.ui.viewcontrollers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdaria.android.Durations;
import com.ixdaria.android.Edge;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.android.view.GameplayViewProvider;
import com.ixdaria.android.view.PriorityContainerLayout;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.janoside.util.Tuple;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AutoplayMessageViewController extends GameplayViewController {

    private static final Logger logger = LoggerFactory.getLogger(AutoplayMessageViewController.class.getSimpleName());

    private View autoplayContainer;

    private TextView autoplayTextView;

    private String currentAutoplayText;

    private boolean isAutoplaying;

    public AutoplayMessageViewController() {
        super();

        // Registered under the base class's simple name, so anything requesting
        // "AutoplayMessageViewController" receives this instance whatever the concrete subclass
        // is.
        DependencyInjector.registerObject(this, AutoplayMessageViewController.class.getSimpleName());

        notificationCenter.addObserver(this, "autoplayStarted", "AutoplayStarted");
        notificationCenter.addObserver(this, "autoplayEnded", "AutoplayEnded");
    }

    @Override
    protected void applySafeArea(SafeArea safeArea) {
        super.applySafeArea(safeArea);

        if (autoplayContainer != null) {
            // Pads the container by the safe-area insets on the left, bottom and right edges only.
            // The null check matters because setSafeArea can call this before any view has been
            // inflated.
            LayoutUtils.applyPaddingIfChanged(autoplayContainer, safeArea.getInsetsPx(), new Edge[]{Edge.Left, Edge.Bottom, Edge.Right});
        }
    }

    public void autoplayStarted(Notification n) {
        // The hand arrives in the notification's user data under
        // CardGameNotifications.UserInfoHandKey, and the cast requires it to be a CardGameHand.
        CardGameHand hand = (CardGameHand) n.getUserData().get(CardGameNotifications.UserInfoHandKey);

        beginAutoplay(hand);
    }

    public void autoplayEnded(Notification n) {
        endAutoplay();
    }

    @Override
    protected void showGraphics() {
        // Fades in only while autoplay is active, first rebuilding the view if an activity stop
        // discarded it.
        if (isAutoplaying) {
            if (rootView == null) {
                initializeView();
            }

            rootView.animate().alpha(1).setDuration(Durations.viewControllerFadeMs).start();
        }
    }

    @Override
    protected void hideGraphics() {
        // Only fades out; isAutoplaying stays true, so a later showGraphics brings the message
        // back.
        if (isAutoplaying && rootView != null) {
            rootView.animate().alpha(0).setDuration(Durations.viewControllerFadeMs).start();
        }
    }

    @Override
    public void resetGraphics() {
        // A graphics reset ends autoplay, clearing both the flag and the cached text.
        endAutoplay();
    }

    protected abstract String getAutoplayText(CardGameHand hand);

    public void beginAutoplay(CardGameHand hand) {
        isAutoplaying = true;
        // The text is computed once per autoplay and cached, so it can be reapplied if the view is
        // rebuilt after the activity stops and starts again.
        currentAutoplayText = getAutoplayText(hand);

        // initializeView fills rootView and autoplayTextView through setupRootViewAndContainer.
        // Because isAutoplaying is already true, onViewInitialized also sets the text and full
        // alpha, so the fade below starts from alpha 1.
        if (rootView == null) {
            initializeView();
        }

        autoplayTextView.setText(currentAutoplayText);
        rootView.animate().alpha(1).setDuration(Durations.viewControllerFadeMs).start();
    }

    @Override
    protected void onViewInitialized() {
        super.onViewInitialized();

        // A freshly built view starts at alpha 0, so while autoplay is in progress the message is
        // restored and shown at once, without a fade.
        if (isAutoplaying && currentAutoplayText != null) {
            autoplayTextView.setText(currentAutoplayText);
            rootView.setAlpha(1);
        }
    }

    public void endAutoplay() {
        isAutoplaying = false;
        // Clearing the text keeps a view that is rebuilt later hidden and empty.
        currentAutoplayText = null;

        if (rootView != null ) {
            rootView.animate().alpha(0).setDuration(Durations.viewControllerFadeMs).start();
        }
    }

    @Override
    protected Tuple<ViewGroup, View> setupRootViewAndContainer(Activity activity, LayoutInflater layoutInflater, GameplayViewProvider gameplayViewProvider) {
        // The layout is inflated with no parent, which is why layout params are set explicitly
        // below, filling the PriorityContainerLayout.
        View view = layoutInflater.inflate(R.layout.autoplay_message, null);

        autoplayContainer = view.findViewById(R.id.autoplayContainer);
        autoplayTextView = (TextView) view.findViewById(R.id.autoplayText);

        view.setLayoutParams(new PriorityContainerLayout.LayoutParams(PriorityContainerLayout.LayoutParams.MATCH_PARENT, PriorityContainerLayout.LayoutParams.MATCH_PARENT));

        PriorityContainerLayout container = gameplayViewProvider.getGameplayContentContainer();
        container.addView(view);

        // The view starts invisible; showing and hiding only animate alpha.
        view.setAlpha(0);

        // The returned container is the gameplay content container, which onActivityStopped later
        // removes this view from.
        return new Tuple<>(container, view);
    }
}
