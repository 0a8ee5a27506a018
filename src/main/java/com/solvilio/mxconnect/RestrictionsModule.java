/*
 * Wraps the platform RestrictionsManager in a RestrictionsAppConfigSource and returns it as an
 * AppConfigSource, making a new one on each call.
 */
package com.solvilio.mxconnect;

import android.content.RestrictionsManager;

import com.solvilio.mxconnect.restrictions.AppConfigSource;
import com.solvilio.mxconnect.restrictions.RestrictionsAppConfigSource;

public class RestrictionsModule {

    AppConfigSource provideRestrictionsSource(RestrictionsManager manager) {
        return new RestrictionsAppConfigSource(manager);
    }
}
