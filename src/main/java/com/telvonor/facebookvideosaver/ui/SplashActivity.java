package com.telvonor.facebookvideosaver.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.utils.Constants;
import com.telvonor.facebookvideosaver.utils.SharePreferenceHelper;

/**
 * The how-to-use guide. Opened on the first open it ends that first open and goes on to
 * MainActivity; opened with the HOW_TO_USE extra it only closes, back to where it was opened.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        boolean isHowToUse = getIntent().getStringExtra(Constants.HOW_TO_USE) != null;

        findViewById(R.id.btn_got_it).setOnClickListener(view -> {
            if (!isHowToUse) {
                SharePreferenceHelper.setSharedPreferenceBoolean(this, Constants.PREF_IS_FIRST_OPEN_KEY, false);
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        });
    }
}
