package com.telvonor.facebookvideosaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telvonor.facebookvideosaver.db.FbDatabase;
import com.telvonor.facebookvideosaver.db.VideoInfo;
import com.telvonor.facebookvideosaver.db.VideoInfoDAO;
import com.telvonor.facebookvideosaver.utils.Constants;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Each test starts as a fresh install: the app's one database is opened anew in this test's data
 * folder, and external storage is where Constants, fixed when first loaded, puts the saved videos.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Before
    public void freshInstall() throws Exception {
        Field instance = FbDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowEnvironment.setExternalStorageDirectory(new File(Constants.SAVE_FOLDER).getParentFile().toPath());
    }

    protected static VideoInfoDAO dao() {
        return FbDatabase.getInstance(RuntimeEnvironment.getApplication()).getVideoInfoDAO();
    }

    protected static VideoInfo storeVideo(String id, int status, long duration) {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setId(id);
        videoInfo.setUrl("http://127.0.0.1/" + id + ".mp4");
        videoInfo.setDownloadStatus(status);
        videoInfo.setDuration(duration);
        dao().insert(videoInfo);
        return videoInfo;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run while background work goes on, up to 10 s. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    protected static String startedClass(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
