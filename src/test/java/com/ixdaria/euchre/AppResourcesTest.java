/*
 * Checks that every file under the app's layout and xml resource folders resolves to a resource id
 * and inflates inside a Robolectric AppCompatActivity. resourceNames turns each folder's file list
 * into resource names. The single test then inflates each layout into a detached parent and each
 * preference XML into a PreferenceScreen that must hold at least one preference.
 */
package com.ixdaria.euchre;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.io.File;

import com.ixdaria.dependencies.DependencyInjector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every layout and preference screen of the app inflates with the app's theme.
 */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    /** The next test's application starts in a new process: nothing registered stays. */
    @After
    public void endProcess() {
        DependencyInjector.reset();
    }

    /**
     * The folder path is relative to the working directory, so the test must run from the module
     * root; every file name is expected to contain a dot, and cutting at the first one turns
     * "menu.xml" into "menu".
     */
    static String[] resourceNames(String folder) {
        String[] files = new File("src/main/res/" + folder).list();
        for (int i = 0; i < files.length; i++) {
            files[i] = files[i].substring(0, files[i].indexOf('.'));
        }
        return files;
    }

    @Test
    public void everyLayoutAndPreferenceScreenInflates() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // With attachToRoot false, this parent lets each layout's root attributes resolve while
        // the inflated view stays detached.
        FrameLayout parent = new FrameLayout(activity);

        for (String name : resourceNames("layout")) {
            int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
            assertTrue(name, id != 0);
            try {
                assertNotNull(name, inflater.inflate(id, parent, false));
            } catch (RuntimeException e) {
                // The layout's name is added to the failure so the one that broke is named.
                throw new AssertionError("layout " + name, e);
            }
        }

        for (String name : resourceNames("xml")) {
            int id = activity.getResources().getIdentifier(name, "xml", activity.getPackageName());
            PreferenceScreen screen = new PreferenceManager(activity).inflateFromResource(activity, id, null);
            assertTrue(name, screen.getPreferenceCount() > 0);
        }
    }
}
