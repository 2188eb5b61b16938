/*
 * Backs the main ViewPager with two pages, which the FragmentManager-based parent class builds
 * fresh only when it needs them.
 */
package com.lorvirio.speakingclock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The two pages in tab order: ClockFragment at 0 and SettingsFragment at 1.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gets SettingsFragment, and getCount keeps positions to 0 and
        // 1.
        return position == 0 ? new ClockFragment() : new SettingsFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
