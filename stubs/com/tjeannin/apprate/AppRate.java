/*
 * Stand-in for the AppRate library, which no package registry here serves. Written from
 * MainActivity's calls alone: it counts launches and keeps the first launch time in its own
 * preferences; once both minimums are met, init() asks the user to rate the app. Any answer ends
 * the prompting; the rate button opens the app's page in the store.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Activity activity;

    private final SharedPreferences preferences;

    private long minLaunches;

    private long minDays;

    public AppRate(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("apprate", Context.MODE_PRIVATE);
    }

    public void setMinLaunchesUntilPrompt(long minLaunches) {
        this.minLaunches = minLaunches;
    }

    public void setMinDaysUntilPrompt(long minDays) {
        this.minDays = minDays;
    }

    public void init() {
        if (preferences.getBoolean("done", false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long launches = preferences.getLong("launches", 0) + 1;
        long firstLaunch = preferences.getLong("first_launch", now);
        preferences.edit().putLong("launches", launches).putLong("first_launch", firstLaunch).apply();
        if (launches < minLaunches || now < firstLaunch + minDays * DAY) {
            return;
        }
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.edit().putBoolean("done", true).apply();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // No store on this device.
                    }
                }
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate", answer)
                .setNegativeButton("No, thanks", answer)
                .show();
    }
}
