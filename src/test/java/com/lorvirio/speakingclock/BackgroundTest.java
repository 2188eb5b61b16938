/*
 * Checks under Robolectric how the app keeps itself running. AlwaysRunService arms the repeating
 * alarm, listens for unlocks and schedules its own restart. RepeatingReceiver re-arms the
 * tell-time alarm from the stored interval, while boot and unlock re-arm only the tell-time alarm.
 * assertRestartScheduled checks each restart and then cancels it, so the next check sees only a
 * newly scheduled one. TestSupport sets the clock and preferences before each broadcast is sent.
 */
package com.lorvirio.speakingclock;

import static com.lorvirio.speakingclock.TestSupport.alarmFor;
import static com.lorvirio.speakingclock.TestSupport.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts the receivers registered for ACTION_USER_PRESENT on the application, so comparing
     * before and after isolates the one the service adds or removes.
     */
    private int userPresentReceivers() {
        return shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_USER_PRESENT)).size();
    }

    /** AlwaysRunService's restart is due 5 s from now on the since-boot clock; it is then taken off. */
    private static void assertRestartScheduled() {
        ScheduledAlarm restart = alarmFor(AlwaysRunService.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, restart.type);
        assertEquals(SystemClock.elapsedRealtime() + 5000, restart.triggerAtTime);
        // alarmFor returns the first match, so cancelling here lets a later check find a newly
        // scheduled restart instead of this one.
        TestSupport.alarmManager().cancel(restart.operation);
    }

    private void receive(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery, and idling the main looper runs the receivers before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alwaysRunServiceKeepsTheRepeatingAlarmListensForUnlockAndRestarts() {
        int before = userPresentReceivers();
        ServiceController<AlwaysRunService> controller = Robolectric.buildService(AlwaysRunService.class).create();
        // create() alone is enough for the service to arm RepeatingReceiver with half-hour
        // repetition.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarmFor(RepeatingReceiver.class).interval);
        assertEquals(before + 1, userPresentReceivers());

        controller.get().onTaskRemoved(null);
        assertRestartScheduled();

        // Destroying the service unregisters the unlock receiver and still schedules a restart.
        controller.destroy();
        assertEquals(before, userPresentReceivers());
        assertRestartScheduled();
    }

    @Test
    public void repeatingReceiverReArmsBothAlarmsAndTheService() {
        TestSupport.setClock(10, 5);
        TestSupport.preferences().edit().putLong("interval", 0).commit();
        receive(new Intent(app, RepeatingReceiver.class));
        assertNull(alarmFor(TellTimeReceiver.class));
        assertNotNull(alarmFor(RepeatingReceiver.class));
        assertRestartScheduled();

        TestSupport.preferences().edit().putLong("interval", AlarmManager.INTERVAL_HALF_HOUR).commit();
        receive(new Intent(app, RepeatingReceiver.class));
        // From 10:05 with a 30-minute interval, the next slot is 10:30 today, and the 999 ms
        // tolerance allows for sub-second differences.
        assertEquals(at(0, 10, 30), alarmFor(TellTimeReceiver.class).getTriggerAtMs(), 999);
        assertRestartScheduled();
    }

    @Test
    public void bootOrUnlockReArmsTheTellTimeAlarmAndTheServiceOnly() {
        TestSupport.setClock(10, 5);
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With no stored interval, the alarm lands at 10:15, the next quarter hour after 10:05.
        assertEquals(at(0, 10, 15), alarmFor(TellTimeReceiver.class).getTriggerAtMs(), 999);
        assertNull(alarmFor(RepeatingReceiver.class));
        assertRestartScheduled();

        TestSupport.preferences().edit().putLong("interval", 0).commit();
        // The alarm left over from boot is cancelled by hand first, so the null check below shows
        // that unlocking with interval 0 arms nothing new.
        new AlarmManagerHelper(app).cancelAlarm();
        receive(new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(alarmFor(TellTimeReceiver.class));
        assertRestartScheduled();
    }
}
