/*
 * Checks the history tab: how stored videos are grouped into rows of three with ad items between
 * them, where a tap on each thumbnail leads, and how the list refreshes on a local broadcast.
 * mainOnHistory opens MainActivity, switches to the history tab and clears any started activities.
 * historyView finds the fragment's view again whenever it is needed. Records come from the base
 * class's storeVideo with an id, a status and a duration in milliseconds. A file named after the
 * id in Constants.SAVE_FOLDER sits beside one record.
 */
package com.telvonor.facebookvideosaver.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telvonor.facebookvideosaver.AppTestCase;
import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.db.VideoInfo;
import com.telvonor.facebookvideosaver.ui.DownloadActivity;
import com.telvonor.facebookvideosaver.ui.HistoryAdapter;
import com.telvonor.facebookvideosaver.ui.MainActivity;
import com.telvonor.facebookvideosaver.ui.PlayVideoActivity;
import com.telvonor.facebookvideosaver.ui.SplashActivity;
import com.telvonor.facebookvideosaver.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HistoryFragmentTest extends AppTestCase {

    /**
     * Clearing started activities after the tab switch keeps launches made during setup out of the
     * tests' checks.
     */
    private MainActivity mainOnHistory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_history).performClick();
        idle();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /**
     * Returns null when no HistoryFragment is attached, so callers fail on their first lookup.
     */
    private static View historyView(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HistoryFragment) return fragment.getView();
        }
        return null;
    }

    @Test
    public void savedVideosShowNewestFirstAndTapPlaysOrOffersDownloadAgain() throws Exception {
        // Five records give two rows and an ad item, so three items. Newest first, row 0 holds
        // 103, 102 and 101 and row 1 holds 100 and 099. Durations are shown as m:ss, so 125000 ms
        // reads "2:05", 65500 ms reads "1:05" and 3700000 ms reads "61:40".
        storeVideo("1700000000099", 11, 0);
        storeVideo("1700000000100", 10, 3700000);
        storeVideo("1700000000101", 11, 0);
        storeVideo("1700000000102", 10, 65500);
        storeVideo("1700000000103", 10, 125000);
        // Only 103 gets a file, which is why its tap plays the video while 102's tap offers a
        // download.
        File file = new File(Constants.SAVE_FOLDER, "1700000000103.mp4");
        file.getParentFile().mkdirs();
        file.createNewFile();

        MainActivity main = mainOnHistory();
        RecyclerView list = historyView(main).findViewById(R.id.recycleView);
        assertEquals(View.GONE, historyView(main).findViewById(R.id.layout_no_image).getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("2:05", ((TextView) first.findViewById(R.id.txt_duration_1)).getText().toString());
        assertEquals("1:05", ((TextView) first.findViewById(R.id.txt_duration_2)).getText().toString());
        // The third slot is video 101, with status 11 and duration 0. It shows an empty duration,
        // and tapping it starts nothing.
        assertEquals("", ((TextView) first.findViewById(R.id.txt_duration_3)).getText().toString());
        assertEquals("61:40", ((TextView) second.findViewById(R.id.txt_duration_1)).getText().toString());
        // Row 1 has only two videos, so its third card is hidden.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.card_3).getVisibility());

        first.findViewById(R.id.img_thumbnail_1).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("1700000000103", play.getStringExtra("VIDEO_ID"));

        first.findViewById(R.id.img_thumbnail_3).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        first.findViewById(R.id.img_thumbnail_2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download).performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("1700000000102", again.getStringExtra("VIDEO_ID"));

        // Scrolling recycles rows: each bound row shows exactly its own videos.
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binding row 1 into the first holder must clear slot 2 and hide card 3, and binding row 0
        // into the second holder must show card 3 again. Each bind has to reset text and
        // visibility rather than keep the previous row's.
        adapter.bindViewHolder(list.getChildViewHolder(first), 1);
        assertEquals("", ((TextView) first.findViewById(R.id.txt_duration_2)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.card_3).getVisibility());
        adapter.bindViewHolder(list.getChildViewHolder(second), 0);
        assertEquals(View.VISIBLE, second.findViewById(R.id.card_3).getVisibility());
        assertEquals("1:05", ((TextView) second.findViewById(R.id.txt_duration_2)).getText().toString());
    }

    @Test
    public void emptyHistoryLeadsToTheGuideAndReloadShowsNewVideos() {
        MainActivity main = mainOnHistory();
        View history = historyView(main);
        assertEquals(View.VISIBLE, history.findViewById(R.id.layout_no_image).getVisibility());
        history.findViewById(R.id.btn_how_to_download).performClick();
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("HOW_TO_USE", guide.getStringExtra("HOW_TO_USE"));

        // After the reload broadcast, one video gives two items, a row and an ad, as in the first
        // case of the table below.
        storeVideo("1700000000200", 10, 1000);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Constants.ACTION_RELOAD_DATA));
        idle();
        assertEquals(View.GONE, history.findViewById(R.id.layout_no_image).getVisibility());
        assertEquals(2, ((RecyclerView) history.findViewById(R.id.recycleView)).getAdapter().getItemCount());
    }

    @Test
    public void rowsHoldThreeVideosWithAdRowsBetween() {
        // videos -> items, and the positions of the ad rows among them
        Object[][] cases = {{1, 2, "[1]"}, {3, 2, "[1]"}, {4, 3, "[2]"}, {7, 4, "[2]"}, {12, 6, "[2, 5]"}};
        for (Object[] expected : cases) {
            List<VideoInfo> videos = new ArrayList<>();
            for (int i = 0; i < (int) expected[0]; i++) videos.add(new VideoInfo());
            // Only the length of the list changes between cases; the videos are empty VideoInfo
            // objects.
            HistoryAdapter adapter = new HistoryAdapter(RuntimeEnvironment.getApplication(), null, videos, null);
            assertEquals(expected[1], adapter.getItemCount());
            List<Integer> ads = new ArrayList<>();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // View type 1 is counted as an ad item; every other position is a row of videos.
                if (adapter.getItemViewType(i) == 1) ads.add(i);
            }
            // The positions are compared through List.toString, so 12 videos must give exactly
            // "[2, 5]": ads follow every second row, and a single row is also followed by one.
            assertEquals(expected[2], ads.toString());
        }
    }
}
