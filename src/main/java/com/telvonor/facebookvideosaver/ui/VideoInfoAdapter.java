/*
 * Feeds a list with exactly six rows describing one stored video, each pairing a localized label
 * with one field of a VideoInfo. The rows are not backed by a collection: getView picks the field
 * from the position alone, so getItem and getItemId return placeholders.
 */
package com.telvonor.facebookvideosaver.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.db.VideoInfo;

public class VideoInfoAdapter extends BaseAdapter {
    private Context context;
    /**
     * Must be non-null, since getView reads its fields for every row.
     */
    private VideoInfo videoInfo;

    public VideoInfoAdapter(Context context, VideoInfo videoInfo) {
        this.context = context;
        this.videoInfo = videoInfo;
    }

    @Override
    public int getCount() {
        // Date, size, bitrate, frame
        // type, resolution
        return 6;
    }

    @Override
    public Object getItem(int i) {
        // No backing item exists, so callers get null for every position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        view = LayoutInflater.from(context).inflate(R.layout.item_info, parent, false);
        TextView txtTitle = view.findViewById(R.id.title);
        TextView txtDetail = view.findViewById(R.id.detail);

        switch (i) {
            case 0:
                txtTitle.setText(context.getResources().getString(R.string.str_date));
                txtDetail.setText(videoInfo.getDate());

                break;

            case 1:
                txtTitle.setText(context.getResources().getString(R.string.str_size));
                txtDetail.setText(videoInfo.getSize());

                break;

            case 2:
                txtTitle.setText(context.getResources().getString(R.string.str_bitrate));
                txtDetail.setText(videoInfo.getBitrate() + "Kbps");

                break;

            case 3:
                txtTitle.setText(context.getResources().getString(R.string.str_frame));
                txtDetail.setText(videoInfo.getFrame() + "fs");

                break;

            case 4:
                txtTitle.setText(context.getResources().getString(R.string.str_type));
                txtDetail.setText(videoInfo.getType());

                break;

            case 5:
                txtTitle.setText(context.getResources().getString(R.string.str_resolution));
                txtDetail.setText(videoInfo.getResolution());

                break;
        }

        return view;
    }
}
