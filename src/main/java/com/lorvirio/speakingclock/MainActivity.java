/*
 * Hosts a two-tab screen, clock and settings, in a ViewPager linked to action-bar tabs, and asks
 * the user for the system exemptions the background announcer relies on. onCreate builds the tabs
 * and sets up a rating prompt. On newer Android it also opens the battery-optimization and
 * notification-policy screens when these are not granted. onResume rebuilds the tabs, checks the
 * phone-state permission and starts AlwaysRunService. Page and tab listeners keep the two
 * selections in step, and settingsFragment receives the layout's click handlers. canStartService
 * carries the battery result from onCreate to onResume.
 */
package com.lorvirio.speakingclock;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bn.speackingclock.R;
import com.intentfilter.androidpermissions.PermissionManager;
import com.tjeannin.apprate.AppRate;

import java.util.Arrays;

public class MainActivity extends AppCompatActivity implements
        ActionBar.TabListener, ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private ActionBar actionBar;

    /**
     * Time of the last back press that did not exit, in epoch millis. It is zero at start, so the
     * first press never exits.
     */
    private long lastBackPressTime;

    /**
     * Cleared in onCreate when battery optimization still applies on API 23+. Nothing sets it back
     * to true on this instance, so on API 26+ the service stays unstarted until the activity is
     * created again.
     */
    private boolean canStartService = true;

    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        setupTabs();

        AppRate appRate = new AppRate(this);
        appRate.setMinLaunchesUntilPrompt(1L);
        appRate.setMinDaysUntilPrompt(7L);
        appRate.init();

        if (currentapiVersion >= Build.VERSION_CODES.M) {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            final String packageName = getPackageName();
            // Sends the user to the system dialog that asks to exempt this package. A device
            // without that screen only gets a toast.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                canStartService = false;
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "You don't have any battery optimization.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        if (currentapiVersion >= Build.VERSION_CODES.N) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 24, WakefulTellTimeService changes the music volume only with this access.
            // A device without the settings screen is skipped silently.
            if (!notificationManager.isNotificationPolicyAccessGranted()) {

                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // get item ID to handle a click
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Toggles between page 0 and page 1. onPageSelected then moves the action-bar tab to
            // match.
            viewPager.setCurrentItem(viewPager.getCurrentItem() == 0 ? 1 : 0);
            return true;
        }
        if (id == R.id.menu_about) {

            // A TextView with LinkMovementMethod lets the user tap links inside about_msg.
            TextView aboutAtt = new TextView(this);

            aboutAtt.setText(R.string.about_msg);
            aboutAtt.setMovementMethod(LinkMovementMethod.getInstance());

            // build dialog with OK button
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.app_name)
                    .setView(aboutAtt)
                    .setCancelable(true)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // The listener does nothing, so the OK button only dismisses the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            // show the about dialog
            adb.create().show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Adapter, pager binding, tabs and settingsFragment are rebuilt on every resume, so the
        // fields refer to the latest instances.
        setupTabs();

        PermissionManager.getInstance(getApplicationContext())
                .checkPermissions(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                        new PermissionManager.PermissionRequestListener() {
                            @Override
                            public void onPermissionGranted() {
                                Log.d("TAG", "all permission granted");
                            }

                            @Override
                            public void onPermissionDenied() {
                                Log.d("TAG", "not all permission granted");
                                Toast.makeText(MainActivity.this, "You don't have all permissions granted.", Toast.LENGTH_SHORT).show();
                            }
                        });

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // && binds tighter than ||, so this reads: below API 26, or API 26+ with canStartService
        // still true. Below 26 the service always starts.
        if (currentapiVersion < Build.VERSION_CODES.O || currentapiVersion >= Build.VERSION_CODES.O && canStartService) {
            // From Android 8.0 the service is only started when battery optimization is ignored
            startService(new Intent(getApplicationContext(), AlwaysRunService.class));
        }
    }

    /**
     * Forwards the announcement time setting to the settings fragment
     * */
    public void setAnnouncementTime(View v) {
        // settingsFragment is assigned in setupTabs, so these layout handlers work only after
        // onCreate has run.
        settingsFragment.setAnnouncementTime(v);
    }

    /**
     * Listener for checkbox to announce sleep time from 23:00  to 06:00
     * */
    public void toggleSleepDisturb(View v) {
        settingsFragment.toggleSleepDisturb(v);
    }

    /**
     * Listener for checkbox to announce sleep time from 22:00  to 07:00
     * */
    public void toggleSleepDisturb2(View v) {
        settingsFragment.toggleSleepDisturb2(v);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Ignored

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the action-bar tab in step when the user swipes between pages.
        actionBar.setSelectedNavigationItem(position);

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Ignored

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // show the fragment view of the selected tab
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onBackPressed() {

        // A second press within 2000 ms of the recorded time exits. Otherwise, on the settings tab
        // the press returns to the clock tab, and elsewhere a hint toast is shown. Both cases
        // record the time. E.g. a press at 10000, then one at 11500, exits because 12000 > 11500;
        // a press at 12500 would not.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            if (actionBar.getSelectedTab() != null && actionBar.getSelectedTab().getPosition() == 1) {
                actionBar.setSelectedNavigationItem(0);
            } else {
                Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
            }

            lastBackPressTime = System.currentTimeMillis();

        }
    }

    /**
     * Tab order must match the adapter's page order, because a tab's position is used directly as
     * the page index in onTabSelected.
     */
    private void setupTabs() {

        // Initialization
        actionBar = getSupportActionBar();

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // set actionbar navigation mode to tabs
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Clearing the tabs first keeps them from piling up when setupTabs runs again on resume.
        actionBar.removeAllTabs();

        // Tabs notify this activity when the user changes tabs.
        actionBar.addTab(actionBar.newTab().setText("Clock").setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText("Settings").setTabListener(this));

        // Page 1 from the adapter is taken as the settings fragment. The cast fails if the
        // adapter's page order changes.
        settingsFragment = (SettingsFragment) pagerAdapter.getItem(1);
    }
}
