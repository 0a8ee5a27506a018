/*
 * Drives the whole app headless under Robolectric for about eight seconds of wall-clock time, then
 * prints what the settings screen ends up showing, so start-up can be watched from end to end.
 */
package com.solvilio.mxconnect;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.mxconnect.settings.SettingsActivity;
import com.solvilio.mxconnect.standin.StandInReader;
import com.solvilio.mxconnect.standin.StandInUsbDeviceConnection;
import com.solvilio.mxconnect.standin.StandInUsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, as a device would. It attaches the stand-in
 * reader, launches MXConnectActivity with ACTION_MAIN as a launcher does, starts the service and
 * the settings screen that the activity asks for, hands every later start to the service, runs the main looper while the service connects,
 * and prints each settings row. Run with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        StandInReader.attachDevice(app);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MXConnectActivity.class);
        MXConnectActivity launcher = Robolectric.buildActivity(MXConnectActivity.class, launch).setup().get();
        // Only created here: the loop below delivers every startService call to onStartCommand by
        // hand.
        ServiceController<MXConnectService> service =
                Robolectric.buildService(MXConnectService.class).create();
        // Robolectric records activity starts without running them, so the settings screen is
        // built here from the intent the launcher activity sent.
        Intent settingsIntent = shadowOf(launcher).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent)
                .setup().get();

        long end = System.currentTimeMillis() + 8000;
        // Counts up from 1, as Android numbers the starts of a service.
        int startId = 0;
        while (System.currentTimeMillis() < end) {
            // As Android does, every start of the service reaches its onStartCommand.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                // Flags 0 mark each delivery as a plain start, neither a redelivery nor a retry.
                service.withIntent(next).startCommand(0, ++startId);
            }
            // Each pass moves the looper clock on by 100 ms but sleeps only 20 ms, so delayed
            // tasks run ahead of real time while background threads still get time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }

        System.out.println("MXConnectActivity finished: " + launcher.isFinishing());
        // Only preference fragments are printed; any other fragment of the settings activity is
        // skipped.
        for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragmentCompat) {
                print(((PreferenceFragmentCompat) fragment).getPreferenceScreen());
            }
        }
    }

    // Top-level rows only: a nested PreferenceGroup prints as one row and is not entered.
    private static void print(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference row = group.getPreference(i);
            // A row without a summary prints as its title followed by an empty value.
            System.out.println(row.getTitle() + ": " + (row.getSummary() == null ? "" : row.getSummary()));
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of ending the loop, which stops only at its
            // deadline.
            Thread.currentThread().interrupt();
        }
    }
}
