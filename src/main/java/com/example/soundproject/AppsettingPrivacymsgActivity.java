/*
 * Shows the privacy policy layout, and tapping the back view only finishes this activity,
 * returning to whichever screen started it.
 */
package com.example.soundproject;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

// 隐私政策页面
public class AppsettingPrivacymsgActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appsetting_privacymsg);
        // Closing with finish() rather than starting another activity leaves the back stack as it
        // was.
        findViewById(R.id.tv_privacy_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
