/*
 * Shows the saved video history as a RecyclerView grid in which each content row holds up to three
 * videos and native ad rows are mixed in. The constructor reverses the list in place and fixes the
 * row count, which includes ad rows, and the video count. getItemViewType picks the ad positions,
 * and onBindViewHolder maps each content position back to three list indices. Tapping a finished
 * video plays it through VideoListener if its mp4 is on disk, and otherwise opens one reused
 * dialog that starts DownloadActivity. One native ad is loaded on the first ad bind and cached for
 * every later ad row.
 */
package com.telvonor.facebookvideosaver.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.db.VideoInfo;
import com.telvonor.facebookvideosaver.utils.Constants;
import com.telvonor.facebookvideosaver.utils.LogUtil;
import com.telvonor.facebookvideosaver.utils.SquareImageView;
import com.telvonor.facebookvideosaver.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = "HistoryAdapter";
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder to pick a
     * layout.
     */
    private static final int CONTENT_TYPE = 0;
    private static final int AD_TYPE = 1;
    /**
     * Holds the caller's own list object, which the constructor reverses in place.
     */
    private List<VideoInfo> videoInfoList;
    private Context context;
    private Activity activity;
    private VideoListener listener;
    private AdLoader adLoader;
    /**
     * Single cached ad shared by every ad row; it stays null until the first load callback fires.
     */
    private UnifiedNativeAd nativeAd;
    /**
     * Built lazily by showDownloadDialog and reused for every later tap.
     */
    private AlertDialog actionDialog;
    // Id of the video the download dialog is currently shown for
    private String dialogVideoId;
    /**
     * Adapter item count including ad rows, computed once by getRowSize.
     */
    private int rowSize;
    /**
     * Snapshot of the list size; later changes to the list do not update it or rowSize.
     */
    private int videoCount;

    public HistoryAdapter(Context context, Activity activity, List<VideoInfo> videoInfoList,
                          VideoListener listener) {
        this.context = context;
        this.activity = activity;
        this.videoInfoList = videoInfoList;
        // Collections.reverse reorders the caller's list itself, since the field refers to the
        // same object.
        Collections.reverse(this.videoInfoList);
        rowSize = getRowSize();
        videoCount = videoInfoList.size();
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == CONTENT_TYPE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_history_view, viewGroup, false);
            holder = new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.ad_unified_1, viewGroup, false);
            holder = new AdHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        if (getItemViewType(i) == CONTENT_TYPE) {
            ViewHolder holder = (ViewHolder) viewHolder;
            // Thumbnails are decoded at 110dp square, converted to pixels for this screen.
            int size = Utils.dpToPx(context, 110);
            // Every third row is an ad, so skip those when mapping to video indices
            int position = i - (i / 3);
            // Each card is filled only if its index exists. With 7 videos, position 2 shows video
            // 6 and hides cards 2 and 3.
            if (videoCount > 3 * position) {
                VideoInfo videoInfo = videoInfoList.get(3 * position);
                String thumbnailPath = Constants.SAVE_THUMBNAIL_FOLDER + File.separator + videoInfo.getId()
                        + ".jpg";
                // Thumbnail is read from SAVE_THUMBNAIL_FOLDER/<id>.jpg, then resized and
                // center-cropped to fill the square.
                Picasso.get().load(new File(thumbnailPath)).resize(size, size).centerCrop().into(holder.imageView1);
                // A recycled row may hold a hidden card or another video's duration.
                holder.cardView1.setVisibility(View.VISIBLE);
                holder.txtDuration1.setText("");
                if (videoInfo.getDownloadStatus() == Constants.STATUS_DONE) {
                    // Duration is shown only for finished downloads and is divided by 1000 before
                    // formatting.
                    long duration = videoInfo.getDuration() / 1000;
                    holder.txtDuration1.setText(Utils.convertDuration(duration));
                }
                // The click handler is replaced on every bind, so a recycled card never opens the
                // video it showed before. Taps on videos that are not STATUS_DONE do nothing.
                holder.imageView1.setOnClickListener(v -> {
                    if (videoInfo.getDownloadStatus() == Constants.STATUS_DONE) {
                        if (isVideoExist(videoInfo)) {
                            listener.showVideoPlayer(videoInfo);
                        } else {
                            showDownloadDialog(videoInfo.getId());
                        }
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the empty card's space, so the filled cards
                // keep their column positions.
                holder.cardView1.setVisibility(View.INVISIBLE);
            }
            // Second card, same steps as the first for list index 3 * position + 1.
            if (videoCount > 3 * position + 1) {
                VideoInfo videoInfo = videoInfoList.get(3 * position + 1);
                String thumbnailPath = Constants.SAVE_THUMBNAIL_FOLDER + File.separator + videoInfo.getId()
                        + ".jpg";
                Picasso.get().load(new File(thumbnailPath)).resize(size, size).centerCrop().into(holder.imageView2);
                holder.cardView2.setVisibility(View.VISIBLE);
                holder.txtDuration2.setText("");
                if (videoInfo.getDownloadStatus() == Constants.STATUS_DONE) {
                    long duration = videoInfo.getDuration() / 1000;
                    holder.txtDuration2.setText(Utils.convertDuration(duration));
                }
                holder.imageView2.setOnClickListener(v -> {
                    if (videoInfo.getDownloadStatus() == Constants.STATUS_DONE) {
                        if (isVideoExist(videoInfo)) {
                            listener.showVideoPlayer(videoInfo);
                        } else {
                            showDownloadDialog(videoInfo.getId());
                        }
                    }
                });
            } else {
                holder.cardView2.setVisibility(View.INVISIBLE);
            }
            // Third card, same steps for list index 3 * position + 2.
            if (videoCount > 3 * position + 2) {
                VideoInfo videoInfo = videoInfoList.get(3 * position + 2);
                String thumbnailPath = Constants.SAVE_THUMBNAIL_FOLDER + File.separator + videoInfo.getId()
                        + ".jpg";
                Picasso.get().load(new File(thumbnailPath)).resize(size, size).centerCrop().into(holder.imageView3);
                holder.cardView3.setVisibility(View.VISIBLE);
                holder.txtDuration3.setText("");
                if (videoInfo.getDownloadStatus() == Constants.STATUS_DONE) {
                    long duration = videoInfo.getDuration() / 1000;
                    holder.txtDuration3.setText(Utils.convertDuration(duration));
                }
                holder.imageView3.setOnClickListener(v -> {
                    if (videoInfo.getDownloadStatus() == Constants.STATUS_DONE) {
                        if (isVideoExist(videoInfo)) {
                            listener.showVideoPlayer(videoInfo);
                        } else {
                            showDownloadDialog(videoInfo.getId());
                        }
                    }
                });
            } else {
                holder.cardView3.setVisibility(View.INVISIBLE);
            }

        } else {
            AdHolder adHolder = (AdHolder) viewHolder;
            // The first ad row bound starts the load and is filled by its callback. Later ad rows
            // reuse the cached ad directly.
            if (nativeAd == null) {
                loadNativeAds(context, adHolder);
            } else {
                populateNativeAdView(nativeAd, adHolder.adView);
            }
        }
    }

    private void showDownloadDialog(String id) {
        // The download button reads this field when clicked, not a captured parameter, so the
        // reused dialog always downloads the most recently tapped video.
        dialogVideoId = id;
        if (actionDialog != null && actionDialog.isShowing()) {
            actionDialog.dismiss();
        }
        // The view, buttons and listeners are created only once, then reused.
        if (actionDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_download_again, null);
            Button btnClose = dialogLayout.findViewById(R.id.btn_close);
            Button btnDownload = dialogLayout.findViewById(R.id.btn_download);
            btnClose.setOnClickListener(v -> actionDialog.dismiss());

            btnDownload.setOnClickListener(v -> {
                Intent downIntent = new Intent(context, DownloadActivity.class);
                downIntent.putExtra(Constants.VIDEO_ID, dialogVideoId);
                context.startActivity(downIntent);
                actionDialog.dismiss();
            });

            builder.setView(dialogLayout);
            actionDialog = builder.create();
        }

        // Transparent window background lets the custom layout supply the look. Non-cancelable
        // means only the two buttons close the dialog.
        actionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionDialog.setCancelable(false);
        actionDialog.show();
    }

    private boolean isVideoExist(VideoInfo videoInfo) {
        // A video counts as present only if SAVE_FOLDER/<id>.mp4 exists as a file.
        String path = Constants.SAVE_FOLDER + "/" + videoInfo.getId() + ".mp4";
        File f = new File(path);
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Position 1 is an ad when there are exactly two rows. Otherwise each position above 0 with
     * position % 3 == 2 is an ad. With 6 rows, positions 2 and 5 are ads and 0, 1, 3 and 4 hold
     * videos.
     */
    @Override
    public int getItemViewType(int position) {
        if ((position != 0 && position % 3 == 2) || (rowSize == 2 && position == 1)) {
            return AD_TYPE;
        } else {
            return CONTENT_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        LogUtil.d(TAG, "Row Size = " + rowSize);
        // Logged on each call, then returns rowSize whenever it exceeds 1.
        return rowSize > 1 ? rowSize : 0;
    }

    /**
     * Converts the video count into adapter rows: ceil(n / 3) content rows, or 1 for an empty
     * list, plus extra rows for ads.
     */
    private int getRowSize() {
        int size = videoInfoList.size();
        if (size > 0) {
            if (videoInfoList.size() % 3 != 0) {
                size = videoInfoList.size() / 3 + 1;
            } else {
                size = videoInfoList.size() / 3;
            }
        } else {
            size = 1;
        }

        // One extra row is added when there is a single content row, otherwise half the content
        // rows rounded down. So 0 to 3 videos give 2 rows, 4 to 6 give 3, and 10 to 12 give 4 + 2
        // = 6.
        size += size != 1 ? size / 2 : 1;

        return size;
    }

    /**
     * Builds a loader for the history ad unit that fills the given holder when the ad arrives.
     */
    public void loadNativeAds(Context context, AdHolder holder) {
        // Video ads start muted; AdChoices sits at the top right, and multiple images may be
        // returned.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .setVideoOptions(videoOptions)
                .setRequestMultipleImages(true)
                .build();

        adLoader = new AdLoader.Builder(context, context.getString(R.string.ads_native_advanced_history_id))
                .forUnifiedNativeAd(unifiedNativeAd -> {
                    // OnUnifiedNativeAdLoadedListener implementation.
                    if (!adLoader.isLoading()) {
                        nativeAd = unifiedNativeAd;
                        populateNativeAdView(unifiedNativeAd, holder.adView);
                    }
                })
                .withNativeAdOptions(adOptions)
                .build();

        // Requests a single ad.
        adLoader.loadAds(new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build(), 1);
    }


    public void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Does nothing when either the ad or the view is null, which covers calls made before an
        // ad is cached.
        if (nativeAd != null && adView != null) {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());

            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

            // Some assets are not guaranteed to be in every UnifiedNativeAd.

            NativeAd.Image icon = nativeAd.getIcon();
            // The icon asset is optional. When it is missing, the icon view is hidden but keeps
            // its space.
            if (icon == null) {
                adView.getIconView().setVisibility(View.INVISIBLE);
            } else {

                ((ImageView) adView.getIconView()).setImageDrawable(
                        icon.getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            // Called after the text and icon views are filled, this binds the ad to the view so
            // the SDK can show its media and track clicks.
            adView.setNativeAd(nativeAd);
        }
    }

    /**
     * One content row: cards 1 to 3 show list indices 3p, 3p + 1 and 3p + 2 for content position
     * p.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView1, cardView2, cardView3;
        SquareImageView imageView1, imageView2, imageView3;
        TextView txtDuration1, txtDuration2, txtDuration3;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView1 = itemView.findViewById(R.id.card_1);
            cardView2 = itemView.findViewById(R.id.card_2);
            cardView3 = itemView.findViewById(R.id.card_3);

            imageView1 = itemView.findViewById(R.id.img_thumbnail_1);
            txtDuration1 = itemView.findViewById(R.id.txt_duration_1);

            imageView2 = itemView.findViewById(R.id.img_thumbnail_2);
            txtDuration2 = itemView.findViewById(R.id.txt_duration_2);

            imageView3 = itemView.findViewById(R.id.img_thumbnail_3);
            txtDuration3 = itemView.findViewById(R.id.txt_duration_3);
        }
    }

    /**
     * Registers the layout's asset views with the UnifiedNativeAdView so populateNativeAdView can
     * read them back through the matching getters.
     */
    public static class AdHolder extends RecyclerView.ViewHolder {
        UnifiedNativeAdView adView;

        AdHolder(@NonNull View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.ad_view);
            adView.setMediaView(adView.findViewById(R.id.ad_media));
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
        }
    }

    /**
     * Implemented by the host to play a finished video whose file is on disk.
     */
    public interface VideoListener {
        void showVideoPlayer(VideoInfo v);
    }
}
