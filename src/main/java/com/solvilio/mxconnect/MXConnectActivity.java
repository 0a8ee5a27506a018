/*
 * Screen-less trampoline that forwards its launching intent to the service, may open Settings, and
 * closes itself within onStart.
 */
package com.solvilio.mxconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.mxconnect.settings.SettingsActivity;
import com.solvilio.mxconnect.util.ServiceStarter;

/**
 * The main activity. Dispatches the launching intent to the service in onStart(). When launched
 * with ACTION_MAIN, also shows the Settings activity.
 */
public class MXConnectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();

        String action = getIntent().getAction();

        // Missing uriString or verbose extras are passed as null, so the service can tell an
        // absent value from a set one. A verbose extra stored as a non-int yields Log.DEBUG, the
        // default given to getIntExtra.
        ServiceStarter.start(this,
                MXConnectService.createServiceIntent(
                        this,
                        action,
                        getIntent().getData(),
                        getIntent().hasExtra("uriString")
                                ? getIntent().getStringExtra("uriString")
                                : null,
                        getIntent().hasExtra("verbose")
                                ? getIntent().getIntExtra("verbose", Log.DEBUG)
                                : null));

        if (Intent.ACTION_MAIN.equals(action)) {
            startActivity(SettingsActivity.createIntent(this));
        }

        // finish runs on every path, including after Settings is started, so this activity does
        // not stay on screen.
        finish();
    }
}
