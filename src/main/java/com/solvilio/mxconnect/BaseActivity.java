/*
 * Shared base for the app's activities; onCreate only calls the AppCompatActivity version.
 */
package com.solvilio.mxconnect;

import android.os.Bundle;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
