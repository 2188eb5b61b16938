package com.lorvirio.speakingclock;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the exact tell-time alarm and starts WakefulTellTimeService. A failed start is only
 * logged.
 */
public class TellTimeReceiver extends androidx.legacy.content.WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            androidx.legacy.content.WakefulBroadcastReceiver.startWakefulService(context, new Intent(context, WakefulTellTimeService.class));
            Log.d("TellTimeReceiver", "alarm received");
        } catch (final IllegalStateException e) {
            Log.e("TellTimeReceiver", e.getMessage(), e);
        }
    }
}
