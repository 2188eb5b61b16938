package com.lorvirio.speakingclock;

import java.util.Calendar;

/**
 * Snapshot of local date and time, taken at construction or refresh. Fields do not change in
 * between, so hour and minute read together always match.
 */
public class CurrentTime {

    private int year;

    private int month;

    private int day;

    private int hour;

    private int minute;

    /**
     * Default constructor.
     */
    public CurrentTime() {
        refresh();
    }

    /**
     * @return Current hour of day
     */
    public int getHour() {
        return hour;
    }

    /**
     * @return Current minute of hour
     */
    public int getMinute() {
        return minute;
    }

    /**
     * @return Current month of year
     */
    public int getMonth() {
        return month;
    }

    /**
     * @return Current day of month
     */
    public int getDay() {
        return day;
    }

    /**
     * @return Current year
     */
    public int getYear() {
        return year;
    }

    /**
     * Refresh current time, and return this instance.
     *
     * @return This instance, refreshed with current time.
     */
    public CurrentTime refresh() {
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        // Zero-based (January = 0), which is also what Calendar.set in NextAlarm expects.
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        // 0 to 23.
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        return this;
    }
}
