/*
 * Schedules the next time announcement and a half-hourly wake-up that re-arms it. The constructor
 * builds both PendingIntents once from the given context. setAlarm cancels the pending announce
 * alarm and picks an AlarmManager call by API level, each firing at the wall-clock time
 * NextAlarm.computeNextAlarm returns, then enables TellTimeReceiver. scheduleServiceRepeating
 * replaces the repeating RepeatingReceiver alarm, and the three inner classes each wrap one
 * AlarmManager call.
 */
package com.lorvirio.speakingclock;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public class AlarmManagerHelper {
    private PendingIntent tellTimeIntent;

    private PendingIntent repeatingIntent;

    private AlarmManager alarmManager;

    private Context context;

    public AlarmManagerHelper(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.tellTimeIntent = AlarmIntents.getTellTimeIntent(context);
        this.repeatingIntent = AlarmIntents.getRepeatingIntent(context);
        this.context = context;
    }

    public void cancelAlarm(){
        alarmManager.cancel(tellTimeIntent);
        Log.d("AlarmManagerHelper", "Alarm cancelled");
    }

    public void setAlarm(long interval){
        // The announce alarm is cancelled before it is re-armed, and the same PendingIntent is
        // reused for the new trigger time.
        cancelAlarm();
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // From API 23, setExactAndAllowWhileIdle lets the alarm fire during Doze. From 19 to 22,
        // setExact is used because set is inexact from 19 on. Below 19, plain set is already
        // exact. The LOLLIPOP and LOLLIPOP_MR1 branches do the same as the final KITKAT branch.
        if (currentapiVersion >= Build.VERSION_CODES.M) {

            new ExactIdleAlarm(alarmManager, tellTimeIntent).schedule(interval);

        } else if (currentapiVersion == Build.VERSION_CODES.LOLLIPOP_MR1) {

            new ExactAlarm(alarmManager, tellTimeIntent).schedule(interval);

        } else if (currentapiVersion == Build.VERSION_CODES.LOLLIPOP) {

            new ExactAlarm(alarmManager, tellTimeIntent).schedule(interval);

        } else if (currentapiVersion < Build.VERSION_CODES.KITKAT) {

            new SetAlarm(alarmManager, tellTimeIntent).schedule(interval);

        } else if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {

            new ExactAlarm(alarmManager, tellTimeIntent).schedule(interval);

        }

        // TellTimeReceiver is enabled on every call, with DONT_KILL_APP so the running process is
        // not stopped, and the alarm broadcast then has a receiver.
        ComponentName receiver = new ComponentName(context, TellTimeReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void scheduleServiceRepeating ()
    {
        // use inexact repeating as no exact repeating available
        alarmManager.cancel(repeatingIntent);
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. The first run is half an
        // hour from now, then about every half hour, batched by the system. The cancel just above
        // drops any earlier schedule of the same intent.
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR,
                repeatingIntent);

        Log.d("AlarmManagerHelper", "Inexact repeating service set");
    }

    /**
     * Scheduler used below API 19. RTC_WAKEUP takes the wall-clock millis from NextAlarm and wakes
     * the device.
     */
    private class SetAlarm {
        private AlarmManager alarmManager;
        private PendingIntent pendingIntent;

        private SetAlarm(AlarmManager alarmManager, PendingIntent pendingIntent) {
            this.alarmManager = alarmManager;
            this.pendingIntent = pendingIntent;
        }

        private void schedule(long interval) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, NextAlarm.computeNextAlarm(interval), pendingIntent);
            Log.d("AlarmManagerHelper", "Old API < 19, Alarm set");
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT) // API 19 - 22
    private class ExactAlarm {
        private AlarmManager alarmManager;
        private PendingIntent pendingIntent;

        private ExactAlarm(AlarmManager alarmManager, PendingIntent pendingIntent) {
            this.alarmManager = alarmManager;
            this.pendingIntent = pendingIntent;
        }

        private void schedule(long interval) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, NextAlarm.computeNextAlarm(interval), pendingIntent);
            Log.d("AlarmManagerHelper", "New API >= 19, Alarm setExact");
        }
    }

    /**
     * Used from API 23. The alarm fires at the exact time even in Doze, though the system limits
     * how often such alarms may run.
     */
    @TargetApi(Build.VERSION_CODES.M) // API 23 +
    private static class ExactIdleAlarm {
        private AlarmManager alarmManager;
        private PendingIntent pendingIntent;

        private ExactIdleAlarm(AlarmManager alarmManager, PendingIntent pendingIntent) {
            this.alarmManager = alarmManager;
            this.pendingIntent = pendingIntent;
        }

        private void schedule(long interval) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, NextAlarm.computeNextAlarm(interval), pendingIntent);
            Log.d("AlarmManagerHelper", "New API >= 23, Alarm setExactAndAllowWhileIdle");
        }
    }

}
