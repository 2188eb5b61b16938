/*
 * Computes the wall-clock time, in epoch millis, of the next announcement for an interval of 15,
 * 30 or 60 minutes. It rounds the current time down to the start of the interval it falls in,
 * using a quarter-hour bucket of the minute, then adds the interval. The Calendar is static and
 * reused across calls.
 */
package com.lorvirio.speakingclock;

import android.app.AlarmManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NextAlarm {
    /**
     * Each call resets the time zone and milliseconds, and the matched branch resets the date and
     * time fields.
     */
    private static Calendar calendar = Calendar.getInstance();
    private static CurrentTime currentTime;

    public NextAlarm(){}

    public static long computeNextAlarm(long interval) {
        currentTime = new CurrentTime();
        // The shared calendar follows a changed time zone and keeps no milliseconds.
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.set(Calendar.MILLISECOND, 0);
        int minute = 0;
        // quarter of the hour the current minute falls into
        float quarter = currentTime.getMinute() / 15.0F;
        if (quarter >= 0 && quarter < 1) {
            minute = 0;
        } else if (quarter >= 1 && quarter < 2) {
            minute = 15;
        } else if (quarter >= 2 && quarter < 3) {
            minute = 30;
        } else {
            minute = 45;
        }
        // Hourly rounds down to the top of the hour: 10:37 becomes 10:00, and the next alarm is
        // 11:00.
        if (interval == AlarmManager.INTERVAL_HOUR) {
            // Month is Calendar's zero-based value from CurrentTime, which set expects unchanged.
            calendar.set(
                    currentTime.getYear(),
                    currentTime.getMonth(),
                    currentTime.getDay(),
                    currentTime.getHour(), 0, 0);
            Log.d("NextAlarmHelper", "1 hour interval : " + minute);
        } else if (interval == AlarmManager.INTERVAL_HALF_HOUR && (minute == 0 || minute == 15)) {
            calendar.set(
                    currentTime.getYear(),
                    currentTime.getMonth(),
                    currentTime.getDay(),
                    currentTime.getHour(), 0, 0);
            Log.d("NextAlarmHelper", "30 minutes interval (minute = 0  minute = 15) : " + minute);
        } else if (interval == AlarmManager.INTERVAL_HALF_HOUR && (minute == 30 || minute == 45)) {
            calendar.set(
                    currentTime.getYear(),
                    currentTime.getMonth(),
                    currentTime.getDay(),
                    currentTime.getHour(), 30, 0);
            Log.d("NextAlarmHelper", "30 minutes interval (minute = 30  minute = 45) : " + minute);
        } else if (interval == AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
            calendar.set(
                    currentTime.getYear(),
                    currentTime.getMonth(),
                    currentTime.getDay(),
                    currentTime.getHour(), minute, 0);
            Log.d("NextAlarmHelper", "15 minutes interval : " + minute);
        }
        // Any other interval keeps the calendar's fields from the previous call, or from class
        // load, before the interval is added. Adding millis rolls over days correctly: 23:50 at 15
        // minutes becomes 23:45 + 15 = 00:00 the next day.
        long alarmOne = calendar.getTimeInMillis() + interval;
        Date date = new Date();
        date.setTime(alarmOne);
        Log.d("NextAlarmHelper", "Next alarm: " + date.toString());
        return alarmOne;
    }

}
