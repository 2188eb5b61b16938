/*
 * Drives MainActivity through Robolectric as the launcher would. It covers the tabbed action bar
 * and pager, the permission and battery-optimisation requests made at launch, menu and back-button
 * navigation, and the settings page's controls. Before launching, tests grant or withhold
 * notification-policy access, battery-optimisation exemption and READ_PHONE_STATE through shadows.
 * They then read started activities, started services and toasts from the application shadow.
 * Settings clicks are checked against the same preferences file and alarm list that TestSupport
 * reads.
 */
package com.lorvirio.speakingclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bn.speackingclock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as the launcher does, from the manifest's launcher activity. */
    private MainActivity launch() {
        // Taking the intent from the package manager also checks that the manifest makes
        // MainActivity the launcher activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible, so the fragments
        // have views by the time page() looks for them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.view_pager);
    }

    /**
     * Returns the root view of the first attached fragment of the given type, or null when none is
     * attached.
     */
    private static View page(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }

    @Test
    public void launchShowsTabsAndClockAndAsksForWhatIsMissing() {
        MainActivity activity = launch();

        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(2, actionBar.getTabCount());
        assertEquals("Clock", actionBar.getTabAt(0).getText());
        assertEquals("Settings", actionBar.getTabAt(1).getText());
        assertEquals(2, pager(activity).getAdapter().getCount());
        // The clock page's root view is itself a TextClock, so the cast applies directly to what
        // page() returns.
        assertTrue(((TextClock) page(activity, ClockFragment.class)).isShown());

        // With nothing granted, two settings screens are started in this order: notification
        // policy access first, then battery optimisation.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(app).getNextStartedActivity().getAction());
        // No service starts while anything is missing, and a toast reports it.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("You don't have all permissions granted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchWithEverythingGrantedStartsTheServiceAndAsksNothing() {
        // All three are granted here: battery exemption, notification policy access and the
        // phone-state permission. Only then does launch start AlwaysRunService without asking for
        // anything.
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        launch();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(AlwaysRunService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void launchWithNoBatteryScreenToastsAndHoldsTheServiceBack() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // which is how a device without the battery settings screen behaves.
        shadowOf(app).checkActivities(true);

        launch();

        assertTrue(ShadowToast.showedToast("You don't have any battery optimization."));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tabsAndPagesStayInStep() {
        MainActivity activity = launch();
        ActionBar actionBar = activity.getSupportActionBar();

        // Selecting a tab moves the pager, and moving the pager selects the tab, so the link works
        // in both directions.
        actionBar.selectTab(actionBar.getTabAt(1));
        assertEquals(1, pager(activity).getCurrentItem());

        pager(activity).setCurrentItem(0);
        assertEquals(0, actionBar.getSelectedNavigationIndex());
    }

    @Test
    public void menuTogglesThePagesAndShowsAbout() {
        MainActivity activity = launch();

        // action_settings toggles between the pages: the first click goes to Settings and the
        // second goes back to Clock.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(1, pager(activity).getCurrentItem());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(0, pager(activity).getCurrentItem());

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The About dialog's title is the app name, and its body is a TextView holding the about
        // text.
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.about_msg),
                ((TextView) shadowOf(dialog).getView()).getText().toString());
    }

    @Test
    public void backLeavesSettingsThenAsksAgainBeforeLeaving() {
        MainActivity onSettings = launch();
        pager(onSettings).setCurrentItem(1);
        // On the Settings page, back returns to the Clock page and leaves the activity open.
        onSettings.onBackPressed();
        assertEquals(0, pager(onSettings).getCurrentItem());
        assertFalse(onSettings.isFinishing());

        MainActivity onClock = launch();
        // On the Clock page, the first back only shows the press-again toast, and the second back
        // finishes the activity.
        onClock.onBackPressed();
        assertEquals(onClock.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(onClock.isFinishing());
        onClock.onBackPressed();
        assertTrue(onClock.isFinishing());
    }

    @Test
    public void intervalChoiceIsStoredAndSetsOrCancelsTheTellTimeAlarm() {
        // The radio tags hold intervals in milliseconds. At 10:20, choosing 1800000, which is 30
        // minutes, must store that value and arm the tell-time alarm for 10:30 today.
        TestSupport.setClock(10, 20);
        View settings = page(launch(), SettingsFragment.class);

        settings.findViewWithTag("1800000").performClick();
        assertEquals(1800000L, TestSupport.preferences().getLong("interval", -1));
        assertEquals(TestSupport.at(0, 10, 30),
                TestSupport.alarmFor(TellTimeReceiver.class).getTriggerAtMs(), 999);

        // Tag "0" turns announcements off: 0 is stored and the tell-time alarm is removed.
        settings.findViewWithTag("0").performClick();
        assertEquals(0L, TestSupport.preferences().getLong("interval", -1));
        assertNull(TestSupport.alarmFor(TellTimeReceiver.class));
    }

    @Test
    public void quietHourBoxesAreStoredAndShownAgain() {
        View settings = page(launch(), SettingsFragment.class);
        // Choosing the hourly tag first gives the reopened page a stored, non-default interval to
        // show.
        settings.findViewWithTag("3600000").performClick();
        settings.findViewById(R.id.sleep_disturb).performClick();
        settings.findViewById(R.id.sleep_disturb2).performClick();
        assertTrue(TestSupport.preferences().getBoolean("sleep_disturb", false));
        assertTrue(TestSupport.preferences().getBoolean("sleep_disturb2", false));

        // A second launch builds new fragments, whose onCreateView reads the stored values back
        // into the controls.
        View reopened = page(launch(), SettingsFragment.class);
        assertTrue(((RadioButton) reopened.findViewWithTag("3600000")).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.sleep_disturb)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.sleep_disturb2)).isChecked());

        // Clicking again unchecks each box, and reading with a default of true shows that false
        // was actually written.
        reopened.findViewById(R.id.sleep_disturb).performClick();
        reopened.findViewById(R.id.sleep_disturb2).performClick();
        assertFalse(TestSupport.preferences().getBoolean("sleep_disturb", true));
        assertFalse(TestSupport.preferences().getBoolean("sleep_disturb2", true));
    }
}
