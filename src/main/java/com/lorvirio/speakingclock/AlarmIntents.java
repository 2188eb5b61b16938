/*
 * Builds the two broadcast PendingIntents the alarm code schedules and cancels, one for
 * RepeatingReceiver and one for TellTimeReceiver. Each uses request code 0 and no flags, so
 * repeated calls give matching intents that AlarmManager.cancel can find.
 */
package com.lorvirio.speakingclock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmIntents {

    public AlarmIntents() {}

    public static PendingIntent getRepeatingIntent(Context context){
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, RepeatingReceiver.class),
                0);
    }

    public static PendingIntent getTellTimeIntent(Context context){
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, TellTimeReceiver.class),
                0);
    }



}
