package com.lorvirio.speakingclock;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.bn.speackingclock.R;

/**
 * Settings tab page: the announcement interval and the two quiet-hour boxes. The click handlers
 * are reached through MainActivity, maybe on an instance that is not on screen, so they work from
 * the View they are given.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.settings_layout, container, false);
        SharedPreferences preferences = getPreferences(inflater.getContext());

        long interval = preferences.getLong("interval", AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        ((RadioButton) view.findViewWithTag(String.valueOf(interval))).setChecked(true);
        ((CheckBox) view.findViewById(R.id.sleep_disturb))
                .setChecked(preferences.getBoolean("sleep_disturb", false));
        ((CheckBox) view.findViewById(R.id.sleep_disturb2))
                .setChecked(preferences.getBoolean("sleep_disturb2", false));
        return view;
    }

    /**
     * Stores the interval in the clicked button's tag (0 = off) and sets or cancels the
     * tell-time alarm.
     */
    public void setAnnouncementTime(View v) {
        Context context = v.getContext();
        long interval = Long.parseLong((String) v.getTag());
        getPreferences(context).edit().putLong("interval", interval).apply();

        AlarmManagerHelper helper = new AlarmManagerHelper(context);
        if (interval != 0) {
            helper.setAlarm(interval);
        } else {
            helper.cancelAlarm();
        }
    }

    /**
     * No announcements from 23:00 to 06:59.
     */
    public void toggleSleepDisturb(View v) {
        store(v, "sleep_disturb");
    }

    /**
     * No announcements from 22:00 to 07:59.
     */
    public void toggleSleepDisturb2(View v) {
        store(v, "sleep_disturb2");
    }

    private void store(View checkBox, String key) {
        getPreferences(checkBox.getContext()).edit()
                .putBoolean(key, ((CheckBox) checkBox).isChecked()).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
