/*
 * Hosts one MultiplayerMenuFragment per activity instance, with the fragment chosen by class name
 * in the launch intent. showMenuActivity packs the class name and arguments into extras, starts
 * the activity with the theme's open or close transition, and can record the screen on the nav
 * controller's backstack. onCreate builds the fragment by reflection under a fixed tag that
 * getFragment looks up. Back, up, activity results and alert checks go to the fragment first and
 * then to the nav controller. The activity closes itself whenever the nav controller reports a
 * disconnect, and it registers as the current menu activity only while resumed.
 */
package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.AnimRes;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.fragment.app.FragmentManager;

import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;

public class MultiplayerMenuActivity extends AstarActivity {
    /**
     * The key is shared with MultiplayerMenuFragment.onAttach, which reads the same bundle back
     * out of the intent.
     */
    protected static final String FragmentArgumentsKey = "com.ixdaria.multiplayer.ui.MenuFragmentArguments";
    private static final String MenuFragmentClassKey = "com.ixdaria.multiplayer.ui.MenuFragmentClass";
    MultiplayerNavController multiplayerNavController;
    MultiplayerActivityResultHandler multiplayerActivityResultHandler;

    public static void showMenuActivity(Activity activity, Class<? extends MultiplayerMenuFragment> menuFragmentClass, Bundle data, boolean addToBackstack) {
        showMenuActivity(activity, MultiplayerMenuActivity.class, menuFragmentClass, data, addToBackstack, false);
    }

    public static void showMenuActivity(Activity activity, Class<? extends MultiplayerMenuActivity> menuActivityClass,
                                        Class<? extends MultiplayerMenuFragment> menuFragmentClass, Bundle data, boolean addToBackstack, boolean isClosing) {
        Bundle activityData = new Bundle();
        // A null data bundle simply leaves the arguments key out. The fragment then receives null
        // arguments and skips initializeWithArguments.
        if (data != null) {
            activityData.putBundle(FragmentArgumentsKey, data);
        }

        activityData.putString(MenuFragmentClassKey, menuFragmentClass.getName());

        Intent startIntent = new Intent(activity, menuActivityClass);
        // CLEAR_TOP means that if the target activity is already in the task, the activities above
        // it are removed instead of stacking a duplicate.
        startIntent.setFlags(startIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.putExtras(activityData);
        activity.startActivity(startIntent);

        // The theme's window animation style is resolved first. The enter and exit animations are
        // then read from that style, with 0 (no animation) for any missing attribute. Each
        // TypedArray must be recycled once read.
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        @StyleRes int windowAnimationStyle = typedArray.getResourceId(0, 0);
        typedArray.recycle();

        // isClosing picks the close pair, so navigating back can look like a return even though a
        // new start is issued.
        int[] activityTransitionAttributes = (isClosing) ?
                new int[] {android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation }:
                new int[] {android.R.attr.activityOpenEnterAnimation, android.R.attr.activityOpenExitAnimation };

        typedArray = activity.getTheme().obtainStyledAttributes(windowAnimationStyle, activityTransitionAttributes);
        @AnimRes int enterAnimation = typedArray.getResourceId(0, 0);
        @AnimRes int exitAnimation = typedArray.getResourceId(1, 0);
        typedArray.recycle();

        activity.overridePendingTransition(enterAnimation, exitAnimation);

        if (addToBackstack) {
            MultiplayerNavController multiplayerNavController = (MultiplayerNavController)DependencyInjector.getObjectWithGlobalId("MultiplayerNavController");
            // The same class and raw data, which may be null, are recorded so that the nav
            // controller can rebuild this screen later.
            multiplayerNavController.registerOnBackstack(menuFragmentClass, data);
        }
    }

    public MultiplayerMenuActivity() {
        DependencyInjector.requestInjection(this, "MultiplayerNavController", "multiplayerNavController");
        DependencyInjector.requestInjection(this, "MultiplayerActivityResultHandler", "multiplayerActivityResultHandler");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This check comes before setContentView, and the early return skips creating the fragment
        // for a disconnected session.
        if (multiplayerNavController.exitMultiplayerIfDisconnected()) {
            finish();
            return;
        }

        setContentView(R.layout.multiplayer_menu_activity);

        // Only a fresh start creates the fragment. After recreation, the fragment manager restores
        // the tagged instance itself.
        if (savedInstanceState == null) {
            String fragmentClassName = getIntent().getExtras().getString(MenuFragmentClassKey);

            MultiplayerMenuFragment menuFragment;
            try {
                // The fragment class needs a public no-argument constructor. Any reflection
                // failure is rethrown and stops the activity.
                Class<?> fragmentClass = Class.forName(fragmentClassName);
                menuFragment = (MultiplayerMenuFragment)fragmentClass.newInstance();
                menuFragment.setArguments(getIntent().getExtras().getBundle(FragmentArgumentsKey));
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, menuFragment, "MultiplayerMenuFragment")
                    .commit();
        }
        else {
            getFragment();
        }

        // The fragment handles back first, then the nav controller. If neither consumes it, the
        // callback disables itself so that the dispatcher falls through to the default handling,
        // then re-enables itself for the next press.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (getFragment().handleBackPressed()) {
                    return;
                }

                if (multiplayerNavController.handleBackPressed(MultiplayerMenuActivity.this)) {
                    return;
                }

                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (multiplayerNavController.exitMultiplayerIfDisconnected()) {
            finish();
            return;
        }

        // The title and up button are applied on each resume because the fragment is only reliably
        // available by now.
        multiplayerNavController.setCurrentMenuActivity(this);

        MultiplayerMenuFragment menuFragment = getFragment();

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(menuFragment.getTitle());
        if (menuFragment.displayUpButton()) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The activity clears the registration only if it still holds it, so a newer menu activity
        // that resumed first stays registered.
        if (multiplayerNavController.getCurrentMenuActivity() == this) {
            multiplayerNavController.setCurrentMenuActivity(null);
        }
    }

    public MultiplayerMenuFragment getFragment() {
        return (MultiplayerMenuFragment)getSupportFragmentManager().findFragmentByTag("MultiplayerMenuFragment");
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up button follows the same order as back, fragment then nav controller, and finishes
        // the activity if neither handles it.
        if (item.getItemId() == android.R.id.home) {
            if (getFragment().handleUpPressed()) {
                return true;
            }

            if (multiplayerNavController.handleUpPressed(this)) {
                return true;
            }

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        MultiplayerMenuFragment fragment = getFragment();
        fragment.onMultiplayerMenuActivityResult(requestCode, resultCode, data);
    }

    public void setMultiplayerNavController(MultiplayerNavController multiplayerNavController) {
        this.multiplayerNavController = multiplayerNavController;
    }

    public void setMultiplayerActivityResultHandler(MultiplayerActivityResultHandler multiplayerActivityResultHandler) {
        this.multiplayerActivityResultHandler = multiplayerActivityResultHandler;
    }

    /**
     * With no fragment attached yet, alerts are allowed.
     */
    public boolean canShowAlerts() {
        return getFragment() == null || getFragment().canShowAlerts();
    }
}
