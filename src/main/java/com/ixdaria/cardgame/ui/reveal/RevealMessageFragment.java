package com.ixdaria.cardgame.ui.reveal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.android.view.AstarFullscreenFragment;
import com.ixdaria.callbacks.ManualFinishable;

/**
 * View that puts up a 'reveal' message on the screen when something happens in the game.
 */
public class RevealMessageFragment extends AstarFullscreenFragment
{
    RevealOptions options;
    RevealView revealView;
    RevealMessageCallback callback;
    /**
     * One finishable per fragment. It is marked done exactly once, in onFinished, and showMessage
     * hands it to the caller.
     */
    ManualFinishable finishable = new ManualFinishable();
    String message;
    AstarActivity fromActivity;
    View customView;
    boolean finished = false;

    /**
     * Called when we should present the reveal message. This 'presents' the fragment view,
     * which then runs through its reveal animation.
     */
    public void showRevealMessage()
    {
        // fromActivity and options must be set before this call. Options must be non-null because
        // its sound is read below.
        FragmentTransaction ft = fromActivity.getSupportFragmentManager().beginTransaction();
        ft.add(android.R.id.content, this, "RevealMessage");
        // commitAllowingStateLoss lets the add go through even after the activity saved its state.
        // The commit runs asynchronously, so onPresented fires before onCreateView and the
        // animation start.
        ft.commitAllowingStateLoss();

        if (callback != null)
            callback.onPresented(this);

        if (options.getSound() != null)
            options.getSound().play();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is built from fields set before showing, so every setter must run before
        // showRevealMessage.
        revealView = new RevealView(fromActivity, message, customView, options);
        // The done callback routes to onFinished, which removes this fragment and notifies the
        // callback.
        revealView.setDoneCallback(this::onFinished);
        rootView = revealView;

        revealView.setClipToPadding(false);
        LayoutUtils.applyWindowInsetsListener(rootView, (safeArea) -> applyInsets(safeArea));

        // The view manages all the drawing and animating, and will call our callback when it
        // has finished.
        revealView.present();
        return rootView;
    }

    @Override
    public int getLayoutId()
    {
        // There is no layout resource, because onCreateView builds the view in code.
        return 0;
    }

    /** This doesn't wait for the onFinished callback, we cleanup directly right away */
    public void terminate()
    {
        // revealView is still null if this runs before onCreateView, for example when the add
        // commit hasn't executed yet. The fragment is still removed and reported as finished.
        if (revealView != null)
			revealView.stopAndCleanup();

        onFinished();
    }

    // ----------------------------------------------------------------
    // region Internal
    // ----------------------------------------------------------------

    protected void onFinished()
    {
        // Because we can have both the callback from revealView and from terminate(), make
        // sure only one of them cleans up.
        if (!finished)
        {
            // The flag is set before any removal or callback, so a second call arriving during
            // cleanup does nothing.
            finished = true;
            // We're done, remove ourselves.
            FragmentTransaction ft = fromActivity.getSupportFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commitAllowingStateLoss();

            // We're done, nothing else will happen with this view.
            finishable.done();

            // This runs after finishable.done(). The manager's callback then drops this fragment
            // from the active list and reveals the next one.
            if (callback != null)
                callback.onFinished(this);
        }
    }

    // endregion

    // ----------------------------------------------------------------
    // region Properties
    // ----------------------------------------------------------------

    public RevealOptions getOptions() { return options; }
    public void setOptions(RevealOptions options) { this.options = options; }

    public RevealMessageCallback getCallback() { return callback; }
    public void setCallback(RevealMessageCallback callback) { this.callback = callback; }

    public ManualFinishable getFinishable() { return finishable; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public AstarActivity getFromActivity() { return fromActivity; }
    public void setFromActivity(AstarActivity fromActivity) { this.fromActivity = fromActivity; }

    public View getCustomView() { return customView; }
    public void setCustomView(View customView) { this.customView = customView; }

    // endregion
}
