/*
 * Drives the launch screen through Robolectric to check its three ways out: a start button on
 * first open that hands off to the guide, a five-second wait on later opens that leads to the main
 * screen, and an update dialog when the remote values name a newer version. The tests that need a
 * later open call notFirstOpen() before building the activity. The tests that need server values
 * point a system property at a temporary properties file. Main looper time is advanced by hand
 * with idleFor, so the delay runs without real waiting.
 */
package com.telvonor.facebookvideosaver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvonor.facebookvideosaver.AppTestCase;
import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.utils.Constants;
import com.telvonor.facebookvideosaver.utils.SharePreferenceHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class StartActivityTest extends AppTestCase {
    /**
     * Holds the remote.properties file; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs after every test, even a failed one, so a server file set by one test can't reach the
     * next test's StartActivity.
     */
    @After
    public void noServerValues() {
        System.clearProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY);
    }

    @Test
    public void firstOpenStartOpensOneGuideThatEndsTheFirstOpen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        View btnStart = start.findViewById(R.id.btn_start);
        assertEquals(View.VISIBLE, btnStart.getVisibility());

        btnStart.performClick();
        Intent guide = shadowOf(start).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), guide.getComponent().getClassName());
        // A second null start shows the button opened exactly one activity, not the guide plus the
        // main screen.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertTrue(start.isFinishing());

        // The guide is built from the very intent the start screen sent, so any extras it carried
        // reach SplashActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, guide).setup().get();
        splash.findViewById(R.id.btn_got_it).performClick();
        assertEquals(MainActivity.class.getName(), startedClass(splash));
        assertTrue(splash.isFinishing());

        // A fresh launch after the guide's got-it tap hides the start button, which shows that tap
        // is what ended the first open.
        StartActivity later = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(View.GONE, later.findViewById(R.id.btn_start).getVisibility());
    }

    @Test
    public void laterOpenGoesToMainAfterFiveSecondsWithoutUpdate() {
        notFirstOpen();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // At 4900 ms nothing has started yet; another 200 ms brings the clock to 5100 ms, past the
        // five-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(start).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), startedClass(start));
        assertTrue(start.isFinishing());
    }

    @Test
    public void backBeforeTheFiveSecondsLeavesForGood() {
        notFirstOpen();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        // Back is pressed and the activity fully torn down before the delay runs out. The
        // five-second idle that follows shows the pending start to the main screen was dropped,
        // not merely postponed.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void laterOpenOffersUpdateWhenServerHasNewerVersion() throws Exception {
        notFirstOpen();
        File values = folder.newFile("remote.properties");
        // The test treats version_latest=5 as newer than the installed build, so the wait ends in
        // a dialog instead of a direct start.
        Files.writeString(values.toPath(), "version_latest=5\n");
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, values.getPath());

        StartActivity closed = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Close dismisses the dialog and still goes on to the main screen, so declining the update
        // doesn't strand the user.
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.class.getName(), startedClass(closed));

        // A second launch with the same server file checks the other button of the same dialog.
        StartActivity updated = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_check_update).performClick();
        Intent store = shadowOf(updated).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store address is the Play details page for the app's own package id, opened with
        // ACTION_VIEW.
        assertEquals("https://play.google.com/store/apps/details?id=com.telvonor.facebookvideosaver",
                store.getDataString());
    }

    /**
     * Storing false under the first-open key makes StartActivity take the later-open path with its
     * five-second wait.
     */
    private static void notFirstOpen() {
        SharePreferenceHelper.setSharedPreferenceBoolean(RuntimeEnvironment.getApplication(),
                Constants.PREF_IS_FIRST_OPEN_KEY, false);
    }
}
