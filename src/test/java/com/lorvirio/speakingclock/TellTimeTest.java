/*
 * Follows an announcement from alarm to voice. TellTimeReceiver starts WakefulTellTimeService,
 * which speaks the time through TextToSpeech, re-arms the next alarm, and raises and later
 * restores the music volume. The file also checks NextAlarm's slot arithmetic, the interval filter
 * on minutes, both quiet-hour windows, interval 0 and vibrate ringer mode. tellTime runs the
 * service by hand and reports the engine ready only afterwards, so speech that waits for the
 * engine still comes out.
 */
package com.lorvirio.speakingclock;

import static android.app.AlarmManager.INTERVAL_FIFTEEN_MINUTES;
import static android.app.AlarmManager.INTERVAL_HALF_HOUR;
import static android.app.AlarmManager.INTERVAL_HOUR;
import static android.media.AudioManager.STREAM_MUSIC;
import static com.lorvirio.speakingclock.TestSupport.alarmFor;
import static com.lorvirio.speakingclock.TestSupport.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TellTimeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final AudioManager audioManager = app.getSystemService(AudioManager.class);

    /** Handles one intent as the service does and returns what the engine, once started, said. */
    private static String tellTime(Intent intent) {
        // Calls onHandleIntent directly on a created service, so the work happens on the test
        // thread.
        WakefulTellTimeService service =
                Robolectric.buildService(WakefulTellTimeService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech textToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting SUCCESS only now exercises the path where speech waits for the engine, and
        // getLastSpokenText stays null when nothing was said.
        shadowOf(textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(textToSpeech).getLastSpokenText();
    }

    /**
     * Sets the wall clock, then handles a plain start intent, returning the spoken text or null.
     */
    private String spokenAt(int hour, int minute) {
        TestSupport.setClock(hour, minute);
        return tellTime(new Intent(app, WakefulTellTimeService.class));
    }

    @Test
    public void tellTimeAlarmSpeaksTheTimeAtTheRaisedVolume() {
        TestSupport.setClock(10, 30);
        // Volume 5 is the baseline that must come back once the announcement is over.
        audioManager.setStreamVolume(STREAM_MUSIC, 5, 0);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        new AlarmManagerHelper(app).setAlarm(INTERVAL_FIFTEEN_MINUTES);

        // Firing the alarm sends its broadcast, and idling lets TellTimeReceiver run and start the
        // service.
        shadowOf(TestSupport.alarmManager()).fireAlarm(alarmFor(TellTimeReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WakefulTellTimeService.class.getName(), started.getComponent().getClassName());

        assertEquals("10:30", tellTime(started));
        assertEquals(at(0, 10, 45), alarmFor(TellTimeReceiver.class).getTriggerAtMs(), 999);
        assertNotNull(alarmFor(RepeatingReceiver.class));
        // While the time is spoken, the music stream sits at 90% of its maximum, truncated to an
        // int: a maximum of 15 would give (int) 13.5 = 13.
        assertEquals((int) (audioManager.getStreamMaxVolume(STREAM_MUSIC) * 0.9),
                audioManager.getStreamVolume(STREAM_MUSIC));

        // After 20 seconds of looper time, the volume is back at 5 and the wake lock has been
        // released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(5, audioManager.getStreamVolume(STREAM_MUSIC));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void setAlarmSchedulesTheNextSlotAndCancelRemovesIt() {
        // From 10:05 an hourly interval gives 11:00, as a wall-clock wakeup alarm allowed to fire
        // while the device idles.
        TestSupport.setClock(10, 5);
        AlarmManagerHelper helper = new AlarmManagerHelper(app);

        helper.setAlarm(INTERVAL_HOUR);
        ScheduledAlarm alarm = alarmFor(TellTimeReceiver.class);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        assertEquals(at(0, 11, 0), alarm.getTriggerAtMs(), 999);

        helper.cancelAlarm();
        assertNull(alarmFor(TellTimeReceiver.class));
    }

    @Test
    public void nextAlarmSlotsForEachIntervalAndIntoTheNextDay() {
        // From 10:37 the next 15-minute slot is 10:45, while the 30-minute and hourly slots both
        // fall at 11:00.
        TestSupport.setClock(10, 37);
        assertEquals(at(0, 10, 45), NextAlarm.computeNextAlarm(INTERVAL_FIFTEEN_MINUTES), 999);
        assertEquals(at(0, 11, 0), NextAlarm.computeNextAlarm(INTERVAL_HALF_HOUR), 999);
        assertEquals(at(0, 11, 0), NextAlarm.computeNextAlarm(INTERVAL_HOUR), 999);

        // A new time zone, as when the user travels: the next alarm follows it.
        TestSupport.setClock(10, 20);
        assertEquals(at(0, 10, 30), NextAlarm.computeNextAlarm(INTERVAL_HALF_HOUR), 999);

        // 23:50 plus a quarter hour rolls over to midnight, so at() is given days = 1.
        TestSupport.setClock(23, 50);
        assertEquals(at(1, 0, 0), NextAlarm.computeNextAlarm(INTERVAL_FIFTEEN_MINUTES), 999);
    }

    @Test
    public void onlyMinutesThatFitTheIntervalSpeak() {
        // With nothing stored, a quarter-hour minute speaks and 10:20 stays silent.
        assertEquals("10:15", spokenAt(10, 15));
        assertNull(spokenAt(10, 20));

        // The interval only widens from step to step, so each step's silent minute, 10:45 and then
        // 11:30, falls off the newly chosen grid.
        TestSupport.preferences().edit().putLong("interval", INTERVAL_HALF_HOUR).commit();
        assertEquals("10:30", spokenAt(10, 30));
        assertNull(spokenAt(10, 45));

        TestSupport.preferences().edit().putLong("interval", INTERVAL_HOUR).commit();
        assertEquals("11:00", spokenAt(11, 0));
        assertNull(spokenAt(11, 30));
    }

    @Test
    public void quietHoursKeepSilentInsideTheirWindows() {
        // The first box silences 23:00 through 06:59, so 7:00 and 22:45 still speak while 23:00
        // and 6:45 do not; hours are spoken without a leading zero.
        TestSupport.preferences().edit().putBoolean("sleep_disturb", true).commit();
        assertEquals("7:00", spokenAt(7, 0));
        assertEquals("22:45", spokenAt(22, 45));
        assertNull(spokenAt(23, 0));
        assertNull(spokenAt(6, 45));

        // With the second box also on, the wider 22:00 to 07:59 window applies, so 8:00 and 21:45
        // speak while 22:00 and 7:45 stay quiet.
        TestSupport.preferences().edit().putBoolean("sleep_disturb2", true).commit();
        assertEquals("8:00", spokenAt(8, 0));
        assertEquals("21:45", spokenAt(21, 45));
        assertNull(spokenAt(22, 0));
        assertNull(spokenAt(7, 45));
    }

    @Test
    public void intervalOffOrSilentRingerSaysNothing() {
        // Interval 0 keeps the clock silent and leaves no tell-time alarm, yet the repeating alarm
        // is still armed.
        TestSupport.preferences().edit().putLong("interval", 0).commit();
        assertNull(spokenAt(10, 0));
        assertNull(alarmFor(TellTimeReceiver.class));
        assertNotNull(alarmFor(RepeatingReceiver.class));

        TestSupport.preferences().edit().putLong("interval", INTERVAL_FIFTEEN_MINUTES).commit();
        // Vibrate mode alone silences the announcement, even with an interval set.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertNull(spokenAt(10, 0));
    }
}
