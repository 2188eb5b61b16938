/*
 * Handles the half-hourly broadcast set by scheduleServiceRepeating. It re-arms the next announce
 * alarm from the stored interval and reschedules the repeating alarm itself. It also asks for
 * AlwaysRunService to start five seconds later.
 */
package com.lorvirio.speakingclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class RepeatingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            AlarmManagerHelper helper = new AlarmManagerHelper(context);
            // Interval in millis from the package-named preferences, 15 minutes if none was
            // stored. A value of 0 means announcements are off, so no alarm is set.
            long storedInterval = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .getLong("interval", AlarmManager.INTERVAL_FIFTEEN_MINUTES);

            if (storedInterval != 0) {
                helper.setAlarm(storedInterval);
            }

            helper.scheduleServiceRepeating();

            Log.d("RepeatingReceiver", "Repeating Receiver. Long interval : " + storedInterval);

            Intent alwaysRunServiceInt = new Intent(context, AlwaysRunService.class);
            alwaysRunServiceInt.setPackage(context.getPackageName());

            // Request code 1 with this service intent matches the restart PendingIntent
            // AlwaysRunService builds, so setting it again replaces any pending restart instead of
            // adding one.
            PendingIntent startServicePi = PendingIntent.getService(
                    context.getApplicationContext(),
                    1,
                    alwaysRunServiceInt,
                    PendingIntent.FLAG_ONE_SHOT);

            ((AlarmManager) context
                    .getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE))
                    .set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 5000,
                            startServicePi);

        } catch (IllegalStateException e) {
            // The exception is only logged, and the steps after the throwing call are skipped.
            Log.e("RepeatingReceiver", "IllegalStateException occurred!");
        }

    }

}
