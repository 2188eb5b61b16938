/*
 * Speaks the time when the announce alarm fires and re-arms the alarms for the next round.
 * onHandleIntent runs on the IntentService worker but posts its job to the main thread. It then
 * sleeps 15 seconds, plus 5 more if speech was still running, before releasing the wake lock and
 * completing the wakeful intent. The posted task re-arms the alarms, reads the interval, volume
 * and quiet-hours preferences, and calls announceTime when the minute fits. announceTime raises
 * the volume and speaks, and restoreVolume puts the volume back 20 seconds later. wakeLock and
 * extraSleep are shared by both threads.
 */
package com.lorvirio.speakingclock;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class WakefulTellTimeService extends IntentService {

    /**
     * Bound to the main looper in onCreate. onHandleIntent posts its whole job through it.
     */
    private Handler handler;

    private AudioManager audioManager;

    /**
     * Created anew for each intent by the posted task, and acquired in raiseVolume with a
     * 20-second timeout. It is released by whichever comes first: restoreVolume's delayed task or
     * the end of onHandleIntent.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Written by the main-thread task and read by the worker after its 15-second sleep. volatile
     * makes the write visible across the threads.
     */
    private volatile boolean extraSleep;

    /**
     * Holds the speaker used to announce the time.
     */
    private final ThreadLocal<TimeSpeaker> speechHolder = new ThreadLocal<>();

    /**
     * Default constructor.
     */
    public WakefulTellTimeService() {
        super("WakefulTellTimeService");
    }


    /**
     * From API 24 the volume is set only when notification policy access is granted. Below 24 a
     * SecurityException is caught and logged. In both cases the wake lock is taken with a 20000 ms
     * timeout, matching restoreVolume's delay.
     */
    private void raiseVolume(final int setVolume) {

        wakeLock.acquire(20000);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.N) {

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager.isNotificationPolicyAccessGranted()) {
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        setVolume,
                        0);
            }
        } else {
            try {
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        setVolume,
                        0);
            } catch (SecurityException e) {
                Log.e("WakefulTellTimeService", e.getMessage());
            }
        }

        Log.d("WakefulTellTimeService", "Volume increased, WakeLock acquired");
    }

    private void announceTime(
            final int minute, final int setVolume, final int originalVolume) {

        // Speaks only in the first five minutes of each quarter hour (0-4, 15-19, 30-34, 45-49),
        // and only in normal ringer mode, so silent and vibrate stay quiet.
        if (((minute > -1 && minute < 5)
                || (minute > 14 && minute < 20)
                || (minute > 29 && minute < 35)
                || (minute > 44 && minute < 50))
                && AudioManager.RINGER_MODE_NORMAL == audioManager.getRingerMode()) {

            raiseVolume(setVolume);

            try {
                // speechHolder is set on this same main thread just before announceTime is called,
                // so get() returns that call's speaker. A NullPointerException here is logged, and
                // restoreVolume still runs.
                speechHolder.get().speakTime();
                // Records whether speech is still running right after speakTime; if so, the worker
                // sleeps 5 seconds more.
                extraSleep = speechHolder.get().isSpeaking();
                Log.d("WakefulTellTimeService", "Telling time");
            } catch (NullPointerException e) {
                Log.e("WakefulTellTimeService", e.getMessage(), e);
            }

            // Only schedules the restore; the volume goes back 20 seconds later so the raised
            // level lasts through the speech.
            restoreVolume(originalVolume);

            Log.d("WakefulTellTimeService", "API_LEVEL: " + Build.VERSION.SDK_INT);
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, which here is the main thread. After
     * 20000 ms the task resets STREAM_MUSIC under the same API-level rules as raiseVolume, then
     * releases the wake lock.
     */
    private void restoreVolume (final int originalVolume) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                if (currentapiVersion >= Build.VERSION_CODES.N) {

                    if (notificationManager.isNotificationPolicyAccessGranted()) {
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                originalVolume,
                                0);
                    }
                } else {
                    try {
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                originalVolume,
                                0);
                    } catch (SecurityException e) {
                        Log.e("WakefulTellTimeService", e.getMessage());
                    }
                }

                Log.d("WakefulTellTimeService", "Volume set back to normal, WakeLock released");
                try {
                    // The worker may already have released the lock. isHeld prevents a second
                    // release, and anything thrown is only logged.
                    if (wakeLock != null && wakeLock.isHeld())
                        wakeLock.release();
                } catch (Throwable th) {
                    Log.d("WakefulTellTimeService", th.getMessage());
                }
            }
        }, 20000); // 20 seconds
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // handler instantiated here on main thread
        handler = new Handler(getMainLooper());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Reset on the worker before posting, so a value left by an earlier intent is not read.
        extraSleep = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();

                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen may stay off.
                wakeLock = powerManager
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpeakingClock:WakefulTellTimeService");

                SharedPreferences sharedPreferences =
                        context.getSharedPreferences(context.getPackageName(),
                                Context.MODE_PRIVATE);

                Log.d("WakefulTellTimeService", "Setting next alarm");
                // Set next alarm
                long storedInterval = sharedPreferences.getLong(
                        "interval",
                        AlarmManager.INTERVAL_FIFTEEN_MINUTES);
                AlarmManagerHelper helper = new AlarmManagerHelper(context);

                // An interval of 0 turns announcements off, so no next alarm is set, but the
                // repeating wake-up is still scheduled.
                if (storedInterval != 0)
                    helper.setAlarm(storedInterval);

                helper.scheduleServiceRepeating();

                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // Stored for this main thread, where announceTime reads it.
                speechHolder.set(new TimeSpeaker(context));

                // Store current music volume
                int storedVolume = sharedPreferences.getInt("volume_value", 90);
                // Volume the stream returns to once the announcement is over.
                int originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                int incrementVolume;

                // During a call the target is 20% of the maximum music volume; otherwise it is the
                // stored percentage, default 90. E.g. with a maximum of 15, 90% gives (int) 13.5 =
                // 13, and a call gives (int) 3.0 = 3.
                if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                    incrementVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.2);
                } else {
                    incrementVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * ((double)storedVolume / 100));
                }

                // Set boolean preferences (sleep disturb 1, 2)
                boolean sleepDisturb = sharedPreferences.getBoolean("sleep_disturb", false);
                boolean sleepDisturb2 = sharedPreferences.getBoolean("sleep_disturb2", false);

                // Receive time from Android: hours and minutes
                int hours, minutes;
                CurrentTime time = new CurrentTime();
                hours = time.getHour();
                minutes = time.getMinute();
                Log.d("WakefulTellTimeService", "Receiver Hours: " + hours);
                Log.d("WakefulTellTimeService", "Receiver Minute: " + minutes);
                // Announces only when the minute is a multiple of the interval. 900000 ms gives
                // 15, so 10:30 qualifies and 10:31 does not, and 60 matches only :00. An interval
                // under one minute gives 0, which skips announcing and avoids a modulo by zero.
                int intervalInMinutes = (int) (storedInterval / 60000);
                if (intervalInMinutes != 0 && minutes % intervalInMinutes == 0) {
                    if (sleepDisturb == false && sleepDisturb2 == false) {
                        Log.d("WakefulTellTimeService", "Sleep Disturb FALSE - Normal");
                        announceTime(minutes, incrementVolume, originalVolume);
                    } else {
                        Log.d("WakefulTellTimeService", "Sleep Disturb TRUE - don't announce sleep time");
                        // First option only: announces for hours 7 to 22, so it is silent from
                        // 23:00 through 06:59.
                        if (sleepDisturb == true && sleepDisturb2 == false) {
                            // No announcement from 23:00 until 06:00
                            if (hours < 23 && hours > 6)
                                announceTime(minutes, incrementVolume, originalVolume);
                        }
                        // The second option takes over when both are set: announces for hours 8 to
                        // 21, so it is silent from 22:00 through 07:59.
                        if (sleepDisturb2 == true) {
                            // No announcement from 22:00 until 07:00
                            if (hours < 22 && hours > 7)
                                announceTime(minutes, incrementVolume, originalVolume);
                        }
                    }
                }

                // Asks for AlwaysRunService to start 100 ms later. ELAPSED_REALTIME does not wake
                // the device. Request code 1 with this intent matches the restart PendingIntent
                // used by the receivers and the service, replacing it.
                Intent alwaysRunServiceInt = new Intent(context, AlwaysRunService.class);
                alwaysRunServiceInt.setPackage(context.getPackageName());

                PendingIntent startServicePi = PendingIntent.getService(
                        context.getApplicationContext(),
                        1,
                        alwaysRunServiceInt,
                        PendingIntent.FLAG_ONE_SHOT);
                ((AlarmManager) context
                        .getApplicationContext()
                        .getSystemService(Context.ALARM_SERVICE))
                        .set(AlarmManager.ELAPSED_REALTIME,
                                SystemClock.elapsedRealtime() + 100,
                                startServicePi);
            }
        });

        // Keep the worker thread alive while the announcement is running
        Log.d("WakefulTellTimeService", "Main thread sleeping 15 secs");
        // While onHandleIntent has not returned, the wake lock from startWakefulService stays held
        // and the next queued intent waits.
        SystemClock.sleep(15000);

        // Reads the flag set by the posted task; when it is true, the total wait is 20 seconds.
        if (extraSleep) {
            Log.d("WakefulTellTimeService", "Main thread sleeping more 5 secs");
            SystemClock.sleep(5000);
        }

        // Releases this service's own wake lock if it is still held. restoreVolume's task then
        // finds it already released.
        try {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        } catch (Throwable th) {
            Log.d(getClass().getSimpleName(), th.getMessage());
        }

        Log.d("WakefulTellTimeService", "Processing end going to sleep...");

        // Releases the wake lock taken by TellTimeReceiver's startWakefulService, so it must come
        // after all waiting is done.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);

    }

}
