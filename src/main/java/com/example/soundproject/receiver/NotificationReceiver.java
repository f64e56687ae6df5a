/*
 * Receives any broadcast and opens AppsettingDownloadActivity, ignoring the intent's content.
 */
package com.example.soundproject.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.soundproject.AppsettingDownloadActivity;

/**
 * 消息推送
 */
public class NotificationReceiver extends BroadcastReceiver {

    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentGo = new Intent(context, AppsettingDownloadActivity.class);
        // NEW_TASK is required because a receiver's Context is not an Activity, and starting an
        // activity from it without this flag fails.
        context.startActivity(intentGo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
