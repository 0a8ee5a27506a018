/*
 * Hosts the settings, history and about screens in one activity and keeps them in step with the
 * reader through broadcasts. While resumed it registers three receivers and asks for the device
 * type; the device-type reply marks the reader connected and sends DMCC queries for name,
 * firmware, MAC address and serial number plus a battery query, whose replies go to whichever
 * fragment is showing. Detach, unavailable or locked status clears the connected flag and serial
 * number. The serial number is kept here for the history screen through getSerialNumber.
 */
package com.solvilio.mxconnect.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solvilio.mxconnect.MXConnectApplication;
import com.solvilio.mxconnect.R;
import com.solvilio.mxconnect.SingleFragmentActivity;
import com.solvilio.mxconnect.historyui.HistoryFragment;
import app.about.action.ActionOptions;
import app.about.view.AboutFragment;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends SingleFragmentActivity implements SettingsFragment.SettingsView, HistoryFragment.Callbacks, AboutFragment.Callbacks {

    private Toolbar toolbar;
    /**
     * Set only from the serial-number reply and cleared on disconnect, so null means no connected
     * reader or no reply yet.
     */
    private String serialNumber;

    public static Intent createIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    private SettingsActivity.StatusReceiver statusReceiver;
    /**
     * Written in startDeviceQueries and stopDeviceQueries and read by the receivers; DMCC and
     * battery replies are ignored while it is false.
     */
    private volatile boolean connected;

    /**
     * Connected is set before the queries go out, so their replies, which are checked against that
     * flag, are not dropped.
     */
    private void startDeviceQueries() {
        connected = true;
        sendDeviceQueries();

        Fragment fragment = currentFragment();
        if (fragment instanceof SettingsFragment) {
            ((SettingsFragment)fragment).onConnected();
        }
    }

    /**
     * Besides resetting state, an open HistoryFragment is asked to clear its filter and reload
     * once the serial number is gone.
     */
    private void stopDeviceQueries() {
        connected = false;
        serialNumber = null;

        Fragment fragment = currentFragment();
        if (fragment instanceof SettingsFragment) {
            ((SettingsFragment)fragment).onDisconnected();
        } else if (fragment instanceof HistoryFragment) {
            ((HistoryFragment)fragment).clearFilterAndReload();
        }
    }

    private DmccResponseReceiver dmccReceiver;
    private BatteryChargeReceiver batteryReceiver;

    /**
     * Called from onResume and paired with unregisterReceivers in onPause, so the receivers live
     * only while the activity is in the foreground. Status events, query replies and pushed
     * battery changes each get their own receiver.
     */
    private void registerReceivers() {
        statusReceiver = new StatusReceiver();
        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction("com.solvilio.mxconnect.status.READER_NOT_AVAILABLE");
        statusFilter.addAction("com.solvilio.mxconnect.status.READER_LOCKED");
        statusFilter.addAction("com.solvilio.mxconnect.status.READER_AVAILABLE");
        statusFilter.addAction("com.solvilio.mxconnect.status.DMS_CONNECTED");
        statusFilter.addAction("com.solvilio.mxconnect.action.MX_ATTACHED");
        statusFilter.addAction("com.solvilio.mxconnect.action.MX_DETACHED");
        registerReceiver(statusReceiver, statusFilter);

        dmccReceiver = new DmccResponseReceiver();
        IntentFilter dmccFilter = new IntentFilter();
        dmccFilter.addAction("com.solvilio.mxconnect.response.DEVICE_TYPE");
        dmccFilter.addAction("com.solvilio.mxconnect.response.SEND_DMCC");
        dmccFilter.addAction("com.solvilio.mxconnect.response.BATTERY_CHARGE");
        registerReceiver(dmccReceiver, dmccFilter);

        batteryReceiver = new BatteryChargeReceiver();
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction("com.solvilio.mxconnect.status.BATTERY_CHARGE");
        registerReceiver(batteryReceiver, batteryFilter);
    }

    /**
     * The null checks and field resets keep a repeated call from unregistering the same receiver
     * twice, which would throw IllegalArgumentException.
     */
    private void unregisterReceivers() {
        if (null != statusReceiver) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        if (null != dmccReceiver) {
            unregisterReceiver(dmccReceiver);
            dmccReceiver = null;
        }
        if (null != batteryReceiver) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }

    /**
     * Each DMCC query is a broadcast limited to this app's package with the command in the dmcc
     * extra; a reply must carry that command back in its dmcc extra for DmccResponseReceiver to
     * route it.
     */
    private void sendDeviceQueries() {
        List<Intent> dmccList = new ArrayList<>();
        dmccList.add(new Intent("com.solvilio.mxconnect.action.SEND_DMCC").putExtra("dmcc", "GET DEVICE.NAME").setPackage(MXConnectApplication.getAppPackage()));
        dmccList.add(new Intent("com.solvilio.mxconnect.action.SEND_DMCC").putExtra("dmcc", "GET DEVICE.FIRMWARE-VER").setPackage(MXConnectApplication.getAppPackage()));
        dmccList.add(new Intent("com.solvilio.mxconnect.action.SEND_DMCC").putExtra("dmcc", "GET DEVICE.MAC-ADDRESS").setPackage(MXConnectApplication.getAppPackage()));
        dmccList.add(new Intent("com.solvilio.mxconnect.action.SEND_DMCC").putExtra("dmcc", "GET DEVICE.SERIAL-NUMBER").setPackage(MXConnectApplication.getAppPackage()));

        // Battery level
        dmccList.add(new Intent("com.solvilio.mxconnect.query.BATTERY_CHARGE").setPackage(MXConnectApplication.getAppPackage()));

        // Sent back to back without waiting for any reply.
        for (Intent intent : dmccList) {
            sendBroadcast(intent);
        }
    }

    private void showAboutDialog() {
        replaceFragmentWithBackStack(AboutFragment.newInstance(), AboutFragment.TAG);
    }

    /**
     * Its DEVICE_TYPE reply is what triggers startDeviceQueries and the rest of the query round.
     */
    private void queryDeviceType() {
        Intent intent = new Intent("com.solvilio.mxconnect.query.DEVICE_TYPE");
        sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // Only on first creation; after a configuration change the fragment manager restores the
        // existing fragment, and adding another would stack a duplicate.
        if (null == savedInstanceState) {
            replaceFragment(SettingsFragment.newInstance(), SettingsFragment.TAG);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * A visible SettingsFragment takes priority; otherwise the base class decides which fragment
     * is current.
     */
    @Override
    protected Fragment currentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        if (fragment != null && fragment.isVisible()) {
            fragment = getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
            return fragment;
        }

        return super.currentFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    public void openLicenses() {
        String bannerName = getString(R.string.about_open_source_licenses);
        OssLicensesMenuActivity.setActivityTitle(bannerName);

        Intent licenseIntent = new Intent(this, OssLicensesMenuActivity.class);
        startActivity(licenseIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items still fall through to the base call, whose return value is what the menu
        // receives.
        switch (item.getItemId()) {
            case android.R.id.home: {
                this.onBackPressed();
            } break;
            case R.id.about: {
                this.showAboutDialog();
            } break;
            case R.id.openSourceLicenes: {
                this.openLicenses();
            } break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receivers are dropped before pausing, so no broadcast reaches the fragments while the
     * activity is in the background.
     */
    @Override
    protected void onPause() {
        unregisterReceivers();
        super.onPause();
    }

    /**
     * Registering before querying ensures the DEVICE_TYPE reply has a receiver waiting; each
     * resume restarts the whole query chain.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceivers();
        queryDeviceType();
    }

    @Override
    public void showUpdateLog() {
        replaceFragmentWithBackStack(HistoryFragment.newInstance(), HistoryFragment.TAG);
    }

    @Override
    public void setTitle(String title) {
        if (null != getSupportActionBar()) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onDone() {
        try {
            AboutFragment about = (AboutFragment)findFragment(AboutFragment.TAG);
            if (about != null) {
                about.setInfo(MXConnectApplication.createCopyrightInfo(this));
            }
        } catch (ClassCastException e) {}
    }

    /**
     * Home-as-up and the home button follow the same flag; a null text keeps the current title.
     */
    @Override
    public void onActionOptions(ActionOptions options) {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(options.getDisplayHomeAsUp());
            actionBar.setHomeButtonEnabled(options.getDisplayHomeAsUp());
        }
        if (options.getText() != null) {
            setTitle(options.getText());
        }
    }

    @Override
    public void setNavigationEnabled(boolean enabled) {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
            actionBar.setDisplayShowHomeEnabled(enabled);
        }
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    /* Receiver implementations */

    private class StatusReceiver extends BroadcastReceiver {
        /**
         * Loss events end the connected state at once, while availability events only ask for the
         * device type again; connection resumes when that reply arrives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvilio.mxconnect.action.MX_DETACHED".equals(action) ||
                    "com.solvilio.mxconnect.status.READER_NOT_AVAILABLE".equals(action) ||
                    "com.solvilio.mxconnect.status.READER_LOCKED".equals(action)) {
                stopDeviceQueries();
            } else if ("com.solvilio.mxconnect.status.DMS_CONNECTED".equals(action) ||
                    "com.solvilio.mxconnect.status.READER_AVAILABLE".equals(action)) {
                queryDeviceType();
            }
        }
    }

    /**
     * Routes query replies. DEVICE_TYPE is accepted even while disconnected, since it is what sets
     * connected; SEND_DMCC and BATTERY_CHARGE replies are dropped unless connected, so replies
     * arriving after a detach cannot refill the screen.
     */
    private class DmccResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvilio.mxconnect.response.DEVICE_TYPE".equals(action)) {
                String deviceType = intent.getStringExtra("value");
                startDeviceQueries();

                Fragment fragment = currentFragment();
                if (fragment instanceof SettingsFragment) {
                    ((SettingsFragment)fragment).onDeviceInfoReceived("GET DEVICE.TYPE", deviceType);
                }
            } else if ("com.solvilio.mxconnect.response.SEND_DMCC".equals(action)) {
                String dmcc = intent.getStringExtra("dmcc");
                if (null != dmcc && connected) {
                    final String value = intent.getStringExtra("value");

                    Fragment fragment = currentFragment();
                    if (fragment instanceof SettingsFragment) {
                        ((SettingsFragment)fragment).onDeviceInfoReceived(dmcc, value);
                    }
                    // The serial number is stored even when the settings screen is hidden, and an
                    // open history screen reloads once it is known.
                    if (dmcc.equals("GET DEVICE.SERIAL-NUMBER")) {
                        serialNumber = value;
                        if (fragment instanceof HistoryFragment) {
                            ((HistoryFragment)fragment).reloadHistory();
                        }
                    }
                }
            } else if ("com.solvilio.mxconnect.response.BATTERY_CHARGE".equals(action) && connected) {
                // A missing value extra reads as 0.
                int value = intent.getIntExtra("value", 0);
                Fragment fragment = currentFragment();
                if (fragment instanceof SettingsFragment) {
                    ((SettingsFragment)fragment).setBatteryLevel(value);
                }
            }
        }
    }

    /**
     * Handles pushed battery changes; unlike the query reply it does not check connected, and a
     * missing value is passed on as 0.
     */
    private class BatteryChargeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvilio.mxconnect.status.BATTERY_CHARGE".equals(action)) {
                int value = intent.getIntExtra("value", 0);
                Fragment fragment = currentFragment();
                if (fragment instanceof SettingsFragment) {
                    ((SettingsFragment)fragment).setBatteryLevel(value);
                }
            }
        }
    }
}
