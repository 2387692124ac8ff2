/*
 * Base activity that prepares the window: it forces left-to-right layout, publishes its AppWindow
 * for injection, optionally draws a gradient background, and lets content draw behind the system
 * bars while routing window insets to applyInsets. Each lifecycle step is logged and posted as a
 * notification with this activity as sender, so other objects can follow activities without
 * subclassing. The notification center is setter-injected and must be present before onStart.
 * Subclasses override usesBackgroundGradient and applyInsets to customise the background and
 * padding.
 */
package com.ixdaria.android.view;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.ixdaria.android.ActionBarUtils;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppWindow;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AstarActivity extends AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger("AstarActivity");

    protected NotificationCenter notificationCenter;
    private BackgroundGradientDrawable windowBackgroundGradientDrawable;

    public AstarActivity() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Force left-to-right layout direction
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // Each created activity builds its own AppWindow, makes it the current one and registers
        // it under the same name for injection.
        AppWindow appWindow = AppWindow.fromActivity(this);
        AndroidUtils.setCurrentActivityAppWindow(appWindow);
        DependencyInjector.registerObject(appWindow, "AppWindow");

        if(usesBackgroundGradient()) {
            Window window = getWindow();
            if (window != null) {
                // The action-bar flag is read once here, after super.onCreate; later changes to
                // the bar do not update the drawable.
                windowBackgroundGradientDrawable = new BackgroundGradientDrawable(
                        this,
                        getSupportActionBar() != null && getSupportActionBar().isShowing()  // Do we have an ActionBar?
                );
                window.setBackgroundDrawable(windowBackgroundGradientDrawable);
            }
        }

        // Both branches make the content draw under the system bars, API 30 and later through
        // setDecorFitsSystemWindows and older versions through the layout flags, so views must
        // take the insets as padding in applyInsets.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().getDecorView().getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        // Insets arrive as a SafeArea and are forwarded to the overridable applyInsets.
        LayoutUtils.applyWindowInsetsListener(getContentView(), this::applyInsets);
    }

    @Override
    protected void onStart() {
        super.onStart();

        logger.trace("Activity Lifecycle: {}.START", AndroidUtils.objectLogString(this));

        // Orientation is requested on every start and again on resume.
        AndroidUtils.setRequestedOrientation(this);

        notificationCenter.postNotification("ActivityDidStartNotification", this, null);
    }

    @Override
    protected void onStop() {
        super.onStop();

        logger.trace("Activity Lifecycle {}.STOP", AndroidUtils.objectLogString(this));

        notificationCenter.postNotification("ActivityDidStopNotification", this, null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        logger.trace("Activity Lifecycle {}.PAUSE", AndroidUtils.objectLogString(this));

        notificationCenter.postNotification("ActivityDidPauseNotification", this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.trace("Activity Lifecycle {}.RESUME", AndroidUtils.objectLogString(this));

        AndroidUtils.setRequestedOrientation(this);

        // Asking for insets again on resume and when focus returns makes applyInsets run with the
        // current values.
        ViewCompat.requestApplyInsets(getContentView());

        notificationCenter.postNotification("ActivityDidResumeNotification", this, null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            // Re-apply window insets when focus is regained
            ViewCompat.requestApplyInsets(getContentView());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        logger.trace("Activity Lifecycle: {}.DESTROY", AndroidUtils.objectLogString(this));

        notificationCenter.postNotification("ActivityIsBeingDestroyedNotification", this, null);
        // This activity is dropped as an observer only after the destroy notification has been
        // posted.
        notificationCenter.removeObserver(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Observers find the result under the keys requestCode, resultCode and intent; the intent
        // may be null.
        notificationCenter.postNotification("ActivityGotResult", this, new HashMap<String, Object>() {{
            put("requestCode", requestCode);
            put("resultCode", resultCode);
            put("intent", data);
        }});
    }

    protected View getContentView() {
        return findViewById(android.R.id.content);
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    protected void setupActionBar() {
        ActionBarUtils.setupActionBar(getSupportActionBar(), this);
    }

    public BackgroundGradientDrawable getWindowBackgroundGradientDrawable() {
        return windowBackgroundGradientDrawable;
    }

    /**
     * Subclasses return false to keep the theme's window background, in which case
     * getWindowBackgroundGradientDrawable returns null.
     */
    protected boolean usesBackgroundGradient() {
        return true;
    }

    /**
     * Empty by default; subclasses pad their own views from the SafeArea.
     */
    protected void applyInsets(SafeArea safeArea) {
    }
}
