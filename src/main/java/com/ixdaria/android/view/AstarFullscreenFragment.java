/*
 * Base fragment for full-screen layouts: it inflates the layout named by getLayoutId, lets
 * children draw into the padding, and pads the root view from the window insets, optionally
 * including the on-screen keyboard. Once the view is attached, it reports its gameplay priority to
 * a PriorityContainerLayout parent. AppWindow and SafeArea are setter-injected.
 */
package com.ixdaria.android.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;

import com.ixdaria.android.AppWindow;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.dependencies.DependencyInjector;

public abstract class AstarFullscreenFragment extends Fragment {

    protected View rootView;
    protected AppWindow appWindow;
    protected SafeArea safeArea;
    protected int gameplayPriority;
    protected boolean applyImeInsets;

    public AstarFullscreenFragment() {

        DependencyInjector.requestInjection(this, "AppWindow", "appWindow");
        DependencyInjector.requestInjection(this, "SafeArea", "safeArea");

        // Keyboard insets are ignored unless a subclass turns this on.
        applyImeInsets = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With attachToRoot false, the fragment manager adds the view to the container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);

        // Let children draw into the inset padding
        if(rootView instanceof ViewGroup) {
            ((ViewGroup)rootView).setClipToPadding(false);
        }

        LayoutUtils.applyWindowInsetsListener(rootView, this::applyInsets);

        return rootView;
    }

    public abstract int getLayoutId();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewParent viewParent = view.getParent();
        // Only a PriorityContainerLayout parent receives the priority, and only here, so
        // gameplayPriority has to be set before the view is created to take effect.
        if(viewParent instanceof PriorityContainerLayout) {
            ((PriorityContainerLayout)viewParent).setPriority(gameplayPriority, view);
        }
    }

    protected void applyInsets(SafeArea safeArea) {
        if (rootView != null) {
            Insets systemInsets = safeArea.getInsetsPx();
            // Insets.max keeps the larger value on each side, so with the keyboard open the bottom
            // padding grows to the keyboard height while the other sides keep the system-bar
            // insets.
            Insets insets = applyImeInsets ? Insets.max(systemInsets, safeArea.getImeInsetsPx()) : systemInsets;

            LayoutUtils.applyPaddingIfChanged(rootView, insets);
        }
    }

    public void setAppWindow(AppWindow appWindow) {
        this.appWindow = appWindow;
    }
    public void setSafeArea(SafeArea safeArea) { this.safeArea = safeArea; }

    public int getGameplayPriority() {
        return gameplayPriority;
    }

    public void setGameplayPriority(int gameplayPriority) {
        this.gameplayPriority = gameplayPriority;
    }
}
