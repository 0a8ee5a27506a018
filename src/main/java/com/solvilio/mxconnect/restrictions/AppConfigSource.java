package com.solvilio.mxconnect.restrictions;

import android.content.Intent;

import com.solvilio.mxconnect.appconfig.model.AppConfig;

/**
 * An interface to obtain the app configuration.
 */
public interface AppConfigSource
{
    /**
     * @return the current App Config characteristics
     */
    AppConfig readAppConfig();

    /**
     * @return the action to listen for to perform config changes
     */
    String getChangeAction();

    /**
     * Handle change events.
     * @param intent the broadcast that signalled the change
     */
    void handleChange(Intent intent);
}
