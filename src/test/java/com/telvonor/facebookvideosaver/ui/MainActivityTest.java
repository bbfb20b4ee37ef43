/*
 * Checks the main screen's tabs, its settings and app buttons, and the rating and feedback dialogs
 * that back can open. Each test builds MainActivity through main(), which also drains the looper
 * and discards any activity started during setup. The tests then click views and read fragment
 * visibility, label colours, started intents, toasts and preferences. The feedback tests point the
 * storage library at a temporary folder through a system property, and that property is cleared
 * after each test.
 */
package com.telvonor.facebookvideosaver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;
import com.telvonor.facebookvideosaver.AppTestCase;
import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.ui.fragment.FbFragment;
import com.telvonor.facebookvideosaver.ui.fragment.HistoryFragment;
import com.telvonor.facebookvideosaver.utils.Constants;
import com.telvonor.facebookvideosaver.utils.FeedbackDialog;
import com.telvonor.facebookvideosaver.utils.RateUsDialog;
import com.telvonor.facebookvideosaver.utils.SharePreferenceHelper;
import com.telvonor.facebookvideosaver.utils.Utils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class MainActivityTest extends AppTestCase {
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * The same white with alpha 0x38, about 22% opacity (56 / 255), which the label of the
     * unselected tab is expected to use.
     */
    private static final int DIMMED = 0x38FFFFFF;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void defaultStorage() {
        System.clearProperty(FirebaseStorage.FOLDER_PROPERTY);
    }

    private MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Clearing here means a later getNextStartedActivity returns only what a click started,
        // not anything launched during creation.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /**
     * Returns the first attached fragment of the given type, or null if there is none; the tests
     * expect the activity to hold one of each type.
     */
    private static Fragment fragment(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        return null;
    }

    @Test
    public void tabsSwitchFragmentsAndHighlight() {
        MainActivity main = main();
        TextView txtBrowser = main.findViewById(R.id.txt_browser);
        TextView txtHistory = main.findViewById(R.id.txt_history);
        // The browser tab starts selected: history is hidden and the browser label is full white.
        assertTrue(fragment(main, HistoryFragment.class).isHidden());
        assertEquals(WHITE, txtBrowser.getCurrentTextColor());

        main.findViewById(R.id.tab_history).performClick();
        idle();
        assertTrue(fragment(main, FbFragment.class).isHidden());
        assertFalse(fragment(main, HistoryFragment.class).isHidden());
        assertEquals(WHITE, txtHistory.getCurrentTextColor());
        // The unselected browser label drops to DIMMED.
        assertEquals(DIMMED, txtBrowser.getCurrentTextColor());

        main.findViewById(R.id.tab_browser).performClick();
        idle();
        assertFalse(fragment(main, FbFragment.class).isHidden());
        assertTrue(fragment(main, HistoryFragment.class).isHidden());
        assertEquals(WHITE, txtBrowser.getCurrentTextColor());
    }

    @Test
    public void recreatedActivityKeepsOnePairOfFragmentsAndTheOpenTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.tab_history).performClick();
        idle();
        MainActivity main = controller.recreate().get();
        idle();
        // Two fragments after recreate means the restored pair was reused rather than a second
        // pair being added; the history label staying white shows that the open tab survived.
        assertEquals(2, main.getSupportFragmentManager().getFragments().size());
        assertEquals(WHITE, ((TextView) main.findViewById(R.id.txt_history)).getCurrentTextColor());

        main.findViewById(R.id.tab_browser).performClick();
        idle();
        assertFalse(fragment(main, FbFragment.class).isHidden());
        assertTrue(fragment(main, HistoryFragment.class).isHidden());
    }

    @Test
    public void settingsButtonOpensSettingsWhoseBackCloses() {
        MainActivity main = main();
        main.findViewById(R.id.home).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        setting.findViewById(R.id.icon_back).performClick();
        assertTrue(setting.isFinishing());
    }

    @Test
    public void facebookButtonLaunchesAppElseStoreElseToasts() {
        MainActivity main = main();
        main.findViewById(R.id.open_facebook).performClick();
        // With the target app not installed, the button falls back to a store intent; activity
        // checks are off, so that intent counts as started even though nothing resolves it.
        assertEquals("market://details?id=com.facebook.katana", shadowOf(main).getNextStartedActivity().getDataString());

        // With checks on, nothing resolves the store intent, so the same click is expected to show
        // the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.open_facebook).performClick();
        assertEquals("Can not open Google play", ShadowToast.getTextOfLatestToast());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.facebook.katana";
        launcher.activityInfo.name = "com.facebook.katana.LoginActivity";
        // A launcher entry registered for the package makes the app look installed, so its launch
        // intent resolves; checks are then turned off again.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.facebook.katana"), launcher);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        main.findViewById(R.id.open_facebook).performClick();
        assertEquals("com.facebook.katana", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void backAtFirstPageAsksForRatingOnceThenLeaves() {
        MainActivity main = main();
        // On the first page, back shows the rating dialog instead of leaving.
        main.onBackPressed();
        RateUsDialog rate = (RateUsDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertFalse(main.isFinishing());
        rate.findViewById(R.id.btn_rate_close).performClick();

        // After the dialog has been closed once, back finishes at once.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void fourStarsOpenStoreAndAreRemembered() {
        MainActivity main = main();
        main.onBackPressed();
        RateUsDialog rate = (RateUsDialog) ShadowDialog.getLatestDialog();
        Button btnRate = rate.findViewById(R.id.btn_rate);
        // Rate stays disabled until a star is picked.
        assertFalse(btnRate.isEnabled());
        rate.findViewById(R.id.star_4).performClick();
        assertTrue(btnRate.isEnabled());
        btnRate.performClick();

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.telvonor.facebookvideosaver", store.getDataString());
        assertFalse(rate.isShowing());
        // PREF_IS_SHOW_RATE_DIALOG is true after rating through the store.
        assertTrue(SharePreferenceHelper.getSharedPreferenceBoolean(main, Constants.PREF_IS_SHOW_RATE_DIALOG, false));
    }

    private FeedbackDialog feedbackAfterLowRating(MainActivity main) {
        main.onBackPressed();
        RateUsDialog rate = (RateUsDialog) ShadowDialog.getLatestDialog();
        // A lower star after a higher one takes the rating back under four.
        rate.findViewById(R.id.star_5).performClick();
        rate.findViewById(R.id.star_3).performClick();
        rate.findViewById(R.id.btn_rate).performClick();
        // A rating under four starts no activity and opens FeedbackDialog instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        return (FeedbackDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void lowRatingFeedbackIsUploadedAsFileAndEmptyTextUploadsNothing() throws Exception {
        File storage = folder.newFolder("storage");
        // Sends uploads to the temporary folder; defaultStorage clears the property after the
        // test.
        System.setProperty(FirebaseStorage.FOLDER_PROPERTY, storage.getPath());
        MainActivity main = main();
        FeedbackDialog feedback = feedbackAfterLowRating(main);
        Button send = feedback.findViewById(R.id.btn_send);
        EditText text = feedback.findViewById(R.id.edt_feedback);
        // Send starts disabled while the text is empty, and the click just below must upload
        // nothing.
        assertFalse(send.isEnabled());

        send.performClick();
        idle();
        assertEquals(0, storage.list().length);

        // Mixed Latin and Cyrillic text with an en dash requires the upload to keep non-ASCII
        // characters; Files.readString reads the file back as UTF-8.
        text.setText("Please add playlists – Добавьте плейлисты");
        assertTrue(send.isEnabled());
        send.performClick();
        idle();
        // The expected name joins the manufacturer, the device and today's formatted date with
        // underscores, under feedback/.
        File uploaded = new File(storage, "feedback/" + Build.MANUFACTURER + "_" + Build.DEVICE + "_"
                + Utils.convertLongToDate(System.currentTimeMillis()) + ".txt");
        assertEquals("Please add playlists – Добавьте плейлисты", Files.readString(uploaded.toPath()));
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isShowing());
    }

    @Test
    public void failedFeedbackUploadToasts() throws Exception {
        // A plain file where the folder should be makes the upload fail, which must end in the
        // error toast.
        System.setProperty(FirebaseStorage.FOLDER_PROPERTY, folder.newFile("not-a-folder").getPath());
        MainActivity main = main();
        FeedbackDialog feedback = feedbackAfterLowRating(main);
        ((EditText) feedback.findViewById(R.id.edt_feedback)).setText("Crashes");
        feedback.findViewById(R.id.btn_send).performClick();
        idle();
        assertEquals("Feedback could not be sent", ShadowToast.getTextOfLatestToast());
    }
}
