/*
 * Base settings activity that hosts preference fragments in its own layout and gives them the same
 * window setup and lifecycle notifications as the other base activity. On first creation it puts
 * the fragment from createMainPreferenceFragment into the container. Every lifecycle step is
 * logged with the class name and posted through the setter-injected notification center. Requests
 * to open nested preference screens are not handled here, since onPreferenceStartFragment returns
 * false.
 */
package com.ixdaria.android.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ixdaria.android.ActionBarUtils;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppWindow;
import com.ixdaria.android.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AstarPreferenceActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private static final Logger logger = LoggerFactory.getLogger("AstarPreferenceActivity");

    protected NotificationCenter notificationCenter;

    public AstarPreferenceActivity() {
        // Passing the layout id to the superclass constructor makes the activity set it as the
        // content view during onCreate, so the fragment container exists by the time the
        // transaction below runs.
        super(R.layout.astar_preference_activity);

        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is requested in onCreate as well as in each onResume.
        AndroidUtils.setRequestedOrientation(this);

        // Force left-to-right layout direction
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // Unlike the other base activity, the AppWindow is registered but not made the current
        // window, and no inset listener is installed on the content view.
        DependencyInjector.registerObject(AppWindow.fromActivity(this), "AppWindow");

        Window window = getWindow();
        if(window != null) {
            // The gradient background is always applied here; there is no override to turn it off.
            boolean actionBarIfAvailable = true;
            window.setBackgroundDrawable(new BackgroundGradientDrawable(this, actionBarIfAvailable));
        }

        // Runs only on first creation, so the container gets a new instance from
        // createMainPreferenceFragment; on recreation the restored fragments are kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container_view, createMainPreferenceFragment())
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        logger.trace("{}.onStart", getClass().getSimpleName());

        notificationCenter.postNotification("ActivityDidStartNotification", this, null);
    }

    @Override
    protected void onStop() {
        super.onStop();

        logger.trace("{}.onStop", getClass().getSimpleName());

        notificationCenter.postNotification("ActivityDidStopNotification", this, null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        logger.trace("{}.onPause", getClass().getSimpleName());

        notificationCenter.postNotification("ActivityDidPauseNotification", this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.trace("{}.onResume", getClass().getSimpleName());

        AndroidUtils.setRequestedOrientation(this);

        notificationCenter.postNotification("ActivityDidResumeNotification", this, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        logger.trace("{}.onDestroy", getClass().getSimpleName());

        notificationCenter.postNotification("ActivityIsBeingDestroyedNotification", this, null);
        // This activity is dropped as an observer only after the destroy notification has been
        // posted.
        notificationCenter.removeObserver(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Observers find the result under the keys requestCode, resultCode and intent.
        notificationCenter.postNotification("ActivityGotResult", this, new HashMap<String, Object>() {{
            put("requestCode", requestCode);
            put("resultCode", resultCode);
            put("intent", intent);
        }});
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    protected void setupActionBar() {
        ActionBarUtils.setupActionBar(getSupportActionBar(), this);
    }

    protected abstract PreferenceFragmentCompat createMainPreferenceFragment();

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat preferenceFragmentCompat, Preference pref) {
        // Returning false reports that this activity did not handle the request.
        return false;
    }
}
