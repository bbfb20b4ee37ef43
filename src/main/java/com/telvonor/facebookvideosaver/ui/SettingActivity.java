/*
 * Shows the settings layout; its back icon just finishes the activity, returning to the screen
 * below it on the back stack.
 */
package com.telvonor.facebookvideosaver.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.telvonor.facebookvideosaver.R;

/**
 * The settings screen, opened from the main screen's settings button.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.icon_back).setOnClickListener(view -> finish());
    }
}
