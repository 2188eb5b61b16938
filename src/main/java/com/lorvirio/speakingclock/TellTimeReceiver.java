/*
 * Receives the announce alarm and passes the work to WakefulTellTimeService through
 * startWakefulService. That call holds a wake lock until the service calls completeWakefulIntent.
 * A refused start is logged.
 */
package com.lorvirio.speakingclock;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class TellTimeReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            WakefulBroadcastReceiver.startWakefulService(context, new Intent(context, WakefulTellTimeService.class));
            Log.d("TellTimeReceiver", "alarm received");
        } catch (final IllegalStateException e) {
            Log.e("TellTimeReceiver", e.getMessage(), e);
        }
    }
}
