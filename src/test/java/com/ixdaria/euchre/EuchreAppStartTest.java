package com.ixdaria.euchre;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.euchre.cardgame.ui.EuchreMainActivity;
import com.ixdaria.mobilestorm.MobileStormEngineTest;
import com.ixdaria.mobilestorm.rendering.ViewportRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: EuchreApplication (the manifest's application) and the launcher
 * activity, with the device's part driven here: the process lifecycle's provider, and the GL
 * renderer's surface and frames. Saves what the screen shows to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MobileStormEngineTest.DeviceGLES20.class, qualifiers = "w800dp-h480dp-land")
public class EuchreAppStartTest {

    /** The next test's application starts in a new process: nothing registered stays. */
    @After
    public void endProcess() {
        DependencyInjector.reset();
    }

    /** Starts the launcher activity and draws frames until the loading screen gives way to the menu. */
    public static ActivityController<EuchreMainActivity> startApp() {
        // The device's ANDROID_ID, which every device has, the same for each start of the install.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, String.format("%016x", new SecureRandom().nextLong()));
        }
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.ixdaria.euchre.lifecycle-process");
        ActivityController<EuchreMainActivity> controller = Robolectric.buildActivity(EuchreMainActivity.class).setup();
        EuchreMainActivity activity = controller.get();

        // The window's insets come before the GL surface, as on a device.
        View content = activity.findViewById(android.R.id.content);
        content.requestApplyInsets();
        shadowOf(Looper.getMainLooper()).idle();
        ViewportRenderer renderer = DependencyInjector.getObjectWithGlobalId("MainViewportRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, content.getWidth(), content.getHeight());
        for (int i = 0; i < 60; i++) {
            renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return controller;
    }

    static void saveScreenshot(EuchreMainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void assertMainMenuShows(EuchreMainActivity activity) {
        assertEquals(View.GONE, activity.findViewById(com.ixdaria.cardgame.ui.R.id.loadingScreen).getVisibility());
        for (int id : Arrays.asList(com.ixdaria.cardgame.ui.R.id.buttonSinglePlayer, com.ixdaria.cardgame.ui.R.id.buttonMultiplayer,
                com.ixdaria.cardgame.ui.R.id.buttonOptions, com.ixdaria.cardgame.ui.R.id.buttonAchievements,
                com.ixdaria.cardgame.ui.R.id.buttonStats, com.ixdaria.cardgame.ui.R.id.buttonHelp)) {
            View button = activity.findViewById(id);
            assertTrue(button.isShown());
            assertTrue(button.isEnabled());
        }
    }

    @Test
    public void startsOnAFreshInstallAndShowsTheMainMenu() throws Exception {
        EuchreMainActivity activity = startApp().get();

        assertMainMenuShows(activity);
        saveScreenshot(activity, "main-menu");
    }

    @Test
    public void startsAgainOnAnExistingInstall() throws Exception {
        startApp().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // A second launch in a new process: the objects start anew over the same stored preferences
        // and files.
        DependencyInjector.reset();
        RuntimeEnvironment.getApplication().onCreate();
        EuchreMainActivity activity = startApp().get();

        assertMainMenuShows(activity);
    }
}
