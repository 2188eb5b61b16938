/*
 * Re-arms the announce alarm from the stored interval and schedules AlwaysRunService to start five
 * seconds later. AlwaysRunService registers this receiver for ACTION_USER_PRESENT. Unlike
 * RepeatingReceiver, it leaves the half-hourly repeating alarm untouched.
 */
package com.lorvirio.speakingclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class StartBckgrndSvcReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            AlarmManagerHelper helper = new AlarmManagerHelper(context);
            // Defaults to 15 minutes when nothing is stored, and 0 turns the announce alarm off.
            long storedInterval = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .getLong("interval", AlarmManager.INTERVAL_FIFTEEN_MINUTES);

            if (storedInterval != 0) {
                helper.setAlarm(storedInterval);
            }

            Log.d("StartBckgrndSvcReceiver", "Boot Receiver. Long interval : " + storedInterval);

            Intent alwaysRunServiceInt = new Intent(context, AlwaysRunService.class);
            alwaysRunServiceInt.setPackage(context.getPackageName());

            // Request code 1 and the same service intent as AlwaysRunService's own restart, so a
            // pending restart is replaced rather than doubled.
            PendingIntent startServicePi = PendingIntent.getService(
                    context.getApplicationContext(),
                    1,
                    alwaysRunServiceInt,
                    PendingIntent.FLAG_ONE_SHOT);

            ((AlarmManager) context
                    .getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE))
                    .set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 5000, startServicePi);



        } catch (IllegalStateException e) {
            // The exception is only logged, and steps after the failing call do not run.
            Log.e("StartBckgrndSvcReceiver", "IllegalStateException occurred!");
        }

    }

}
