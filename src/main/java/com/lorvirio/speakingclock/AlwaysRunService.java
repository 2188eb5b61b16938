package com.lorvirio.speakingclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

/**
 * Long-lived service that keeps the half-hour repeating alarm scheduled and listens for the device
 * being unlocked. When it is destroyed or its task is removed, it schedules its own restart.
 */
public class AlwaysRunService extends Service {

    private Context context;

    private IntentFilter userPresentFilter = new IntentFilter();

    private BroadcastReceiver receiver;

    /**
     * The filter and receiver are built once per instance, so onCreate registers and onDestroy
     * unregisters the same receiver object.
     */
    public AlwaysRunService() {
        userPresentFilter.addAction(Intent.ACTION_USER_PRESENT);
        receiver = new StartBckgrndSvcReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after killing it.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        AlarmManagerHelper helper = new AlarmManagerHelper(context);
        helper.scheduleServiceRepeating();

        // have to set receiver also programmatically to be able to capture ACTION_USER_PRESENT
        registerReceiver(receiver, userPresentFilter);

        Log.d("AlwaysRunService", "AlwaysRunService Service started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This pairs with the registerReceiver call in onCreate. Unregistering a receiver that is
        // not registered throws.
        unregisterReceiver(receiver);

        Intent intent = new Intent(context, getClass());
        // set our intent to run only within our application
        intent.setPackage(context.getPackageName());
        // set service to restart after few seconds after the service is killed
        PendingIntent pintent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The delay is 5000 ms on the since-boot clock, so wall-clock changes do not shift it. The
        // WAKEUP type fires even while the device sleeps.
        alarm.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5000,
                pintent);

        Log.d("AlwaysRunService", "AlwaysRunService Service destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // This uses the same request code 1 and intent as onDestroy and the receivers. Scheduling
        // it again therefore replaces any pending restart instead of adding a second one.
        Intent intent = new Intent(context, getClass());
        // set our intent to run only within our application
        intent.setPackage(context.getPackageName());
        // set service to restart after few seconds after the service is killed
        PendingIntent pintent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5000,
                pintent);

        Log.d("AlwaysRunService", "AlwaysRunService Service onTaskRemoved");
    }
}
