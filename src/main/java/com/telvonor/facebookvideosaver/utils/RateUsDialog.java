/*
 * Five-star rating dialog. Tapping a star fills that many stars, enables the rate button and
 * records whether four or more were chosen. Pressing rate reports that flag to the listener,
 * stores PREF_IS_SHOW_RATE_DIALOG as true and closes the dialog. Close only dismisses. All clicks
 * pass through one onClick switch on the view id, so the star images and is4Stars are the state
 * shared between star taps and the rate button.
 */
package com.telvonor.facebookvideosaver.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvonor.facebookvideosaver.R;

public class RateUsDialog extends AlertDialog implements View.OnClickListener {
    private Context context;
    private IRateDialogListener listener;
    private ImageView star_1, star_2, star_3, star_4, star_5;
    private Button btnRate;
    /**
     * True after star 4 or 5 is tapped and false after star 1, 2 or 3; it stays false until a star
     * is chosen.
     */
    private boolean is4Stars;

    public RateUsDialog(@NonNull Context context, IRateDialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        // Inflated with no parent because setView attaches the view to the dialog.
        View rateDialogContainer = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rate_us, null);
        btnRate = rateDialogContainer.findViewById(R.id.btn_rate);
        TextView btnClose = rateDialogContainer.findViewById(R.id.btn_rate_close);
        star_1 = rateDialogContainer.findViewById(R.id.star_1);
        star_2 = rateDialogContainer.findViewById(R.id.star_2);
        star_3 = rateDialogContainer.findViewById(R.id.star_3);
        star_4 = rateDialogContainer.findViewById(R.id.star_4);
        star_5 = rateDialogContainer.findViewById(R.id.star_5);

        btnRate.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        star_1.setOnClickListener(this);
        star_2.setOnClickListener(this);
        star_3.setOnClickListener(this);
        star_4.setOnClickListener(this);
        star_5.setOnClickListener(this);
        setView(rateDialogContainer);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_rate_close:
                dismiss();
                break;
            // Each star case redraws all five stars. Picking 5 and then 2 fills stars 1 and 2,
            // empties stars 3 to 5 and sets is4Stars back to false.
            case R.id.star_1:
                is4Stars = false;
                // Enabled by any star, so rate can only report a choice the user has actually
                // made, provided the layout starts it disabled.
                btnRate.setEnabled(true);
                star_1.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_2.setImageDrawable(context.getResources().getDrawable(R.drawable.star_not_active));
                star_3.setImageDrawable(context.getResources().getDrawable(R.drawable.star_not_active));
                star_4.setImageDrawable(context.getResources().getDrawable(R.drawable.star_not_active));
                star_5.setImageDrawable(context.getResources().getDrawable(R.drawable.star_not_active));
                break;
            case R.id.star_2:
                is4Stars = false;
                btnRate.setEnabled(true);
                star_1.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_2.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_3.setImageDrawable(context.getResources().getDrawable(R.drawable.star_not_active));
                star_4.setImageDrawable(context.getResources().getDrawable(R.drawable.star_not_active));
                star_5.setImageDrawable(context.getResources().getDrawable(R.drawable.star_not_active));
                break;
            case R.id.star_3:
                is4Stars = false;
                btnRate.setEnabled(true);
                star_1.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_2.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_3.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_4.setImageDrawable(context.getResources().getDrawable(R.drawable.star_not_active));
                star_5.setImageDrawable(context.getResources().getDrawable(R.drawable.star_not_active));
                break;
            case R.id.star_4:
                // Four is the threshold: only stars 4 and 5 set the flag that is passed to
                // onButtonRateClicked.
                is4Stars = true;
                btnRate.setEnabled(true);
                star_1.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_2.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_3.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_4.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_5.setImageDrawable(context.getResources().getDrawable(R.drawable.star_not_active));
                break;
            case R.id.star_5:
                is4Stars = true;
                btnRate.setEnabled(true);
                star_1.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_2.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_3.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_4.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                star_5.setImageDrawable(context.getResources().getDrawable(R.drawable.star_active));
                break;
            case R.id.btn_rate:
                // The listener runs first, then the preference is written, then the dialog is
                // dismissed.
                listener.onButtonRateClicked(is4Stars);
                SharePreferenceHelper.setSharedPreferenceBoolean(context, Constants.PREF_IS_SHOW_RATE_DIALOG, true);
                dismiss();
                break;
        }
    }

    /**
     * Callback that receives whether the chosen rating was at least four stars.
     */
    public interface IRateDialogListener {
        void onButtonRateClicked(boolean is4Stars);
    }
}
