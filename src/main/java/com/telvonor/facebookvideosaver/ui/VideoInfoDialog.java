/*
 * Shows the details of one saved video in a dialog-styled activity. It looks up the record by the
 * id passed in the intent and lists its fields through VideoInfoAdapter. The close icon simply
 * finishes the activity.
 */
package com.telvonor.facebookvideosaver.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.db.FbDatabase;
import com.telvonor.facebookvideosaver.db.VideoInfo;
import com.telvonor.facebookvideosaver.db.VideoInfoDAO;
import com.telvonor.facebookvideosaver.utils.Constants;

public class VideoInfoDialog extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced only below Android 8.0; from that version on, the requested
        // orientation is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Requested before setContentView, as window features must be.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_video_info);
        TextView txtTitle = findViewById(R.id.video_title);
        ImageView btnClose = findViewById(R.id.btn_close);
        ListView listView = findViewById(R.id.list_item);
        String id = null;
        Intent intent = getIntent();

        if (intent != null)
            id = intent.getStringExtra(Constants.VIDEO_ID);

        // With a missing or empty id, the list stays empty and the title keeps its layout text.
        if (id != null && !id.isEmpty()) {
            FbDatabase database = FbDatabase.getInstance(this);
            VideoInfoDAO videoInfoDAO = database.getVideoInfoDAO();
            VideoInfo videoInfo = videoInfoDAO.queryOnePost(id);
            listView.setAdapter(new VideoInfoAdapter(this, videoInfo));
            // The title is the id plus the stored type as an extension, so id abc with type mp4
            // gives abc.mp4.
            txtTitle.setText(id + "." + videoInfo.getType());
        }

        btnClose.setOnClickListener(v -> {
            finish();
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, after the content exists, so the window gets the rounded background
        // drawable each time the activity becomes visible.
        getWindow().setBackgroundDrawableResource(R.drawable.reg_rounded_solid_trans_10dp);
    }


}
