/*
 * Base class for screens hosted by MultiplayerMenuActivity. Subclasses supply a layout and a
 * title, and may override hooks for back and up presses, activity results, alert permission and
 * the up button. The defaults return false or true so that the activity falls through to its own
 * handling. onAttach pulls the launch arguments from the host activity's intent and hands them to
 * initializeWithArguments. activeMenuFragment is true only between onResume and onPause. The root
 * view is padded by the window's safe area unless a subclass opts out.
 */
package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixdaria.android.SafeArea;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.dependencies.DependencyInjector;

public abstract class MultiplayerMenuFragment extends Fragment {
    protected MultiplayerMenuFragmentFactory fragmentFactory;
    protected boolean activeMenuFragment;
    protected Analytics analytics;
    private View rootView;

    public MultiplayerMenuFragment() {
        super();

        DependencyInjector.requestInjection(this, "MultiplayerMenuFragmentFactory", "fragmentFactory");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
    }

    /**
     * Every screen opened from a fragment is added to the nav controller's backstack.
     */
    public void showMenuActivity(Class<? extends MultiplayerMenuFragment> menuFragmentClass, Bundle data) {
        MultiplayerMenuActivity.showMenuActivity(getActivity(), menuFragmentClass, data, true);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        // Arguments come from the activity intent under the shared key, not from getArguments.
        // initializeWithArguments is therefore skipped when that key is absent.
        if (activity.getIntent().getExtras() != null) {
            Bundle args = activity.getIntent().getExtras().getBundle(MultiplayerMenuActivity.FragmentArgumentsKey);
            if (args != null) {
                initializeWithArguments(args);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        activeMenuFragment = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        activeMenuFragment = false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        // With clip-to-padding off, children can draw into the inset padding, for example while
        // scrolling under system bars.
        if (applyInsetsToRootView() && rootView instanceof ViewGroup){
            ((ViewGroup) rootView).setClipToPadding(false);
        }

        // Insets are delivered to applyInsets, which subclasses may override to place them
        // elsewhere.
        LayoutUtils.applyWindowInsetsListener(rootView, this::applyInsets);
        return rootView;
    }

    protected void applyInsets(SafeArea safeArea) {
        // The root is padded by the safe area insets in pixels only when the subclass keeps the
        // default opt-in and the view exists.
        if (applyInsetsToRootView() && (rootView != null)) {
            LayoutUtils.applyPaddingIfChanged(rootView, safeArea.getInsetsPx());
        }
    }

    public Fragment findChildFragmentById(int resourceId) {
        return getChildFragmentManager().findFragmentById(resourceId);
    }

    protected boolean applyInsetsToRootView() {
        return true;
    }

    public abstract int getLayoutId();
    public abstract String getTitle();

    public boolean displayUpButton() {
        return true;
    }

    public void initializeWithArguments(Bundle data) {}
    public boolean handleBackPressed() {
        return false;
    }

    public boolean handleUpPressed() {
        return false;
    }

    public void onMultiplayerMenuActivityResult(int requestCode, int resultCode, Intent data) {}

    public boolean isActiveMenuFragment() {
        return activeMenuFragment;
    }

    public boolean canShowAlerts() {
        return true;
    }

    public void setFragmentFactory(MultiplayerMenuFragmentFactory fragmentFactory) {
        this.fragmentFactory = fragmentFactory;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }
}
