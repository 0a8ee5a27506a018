/*
 * Builds an AppConfig from the Android application restrictions each time it is asked, instead of
 * keeping a cached copy. A missing RestrictionsManager or restrictions bundle yields an empty
 * bundle, so every field falls back to its default: null file names and alwaysApplyConfig false.
 * Change broadcasts need no handling, because the next readAppConfig call reads the current values
 * again.
 */
package com.solvilio.mxconnect.restrictions;

import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.solvilio.mxconnect.appconfig.model.AppConfig;

public class RestrictionsAppConfigSource implements AppConfigSource
{
    private RestrictionsManager restrictionsManager;

    /**
     * Reads values managed under Android application restrictions.
     */
    public RestrictionsAppConfigSource( RestrictionsManager restrictionsManager )
    {
        this.restrictionsManager = restrictionsManager;
    }

    @Override
    public AppConfig readAppConfig()
    {
        // Replacing a missing manager or bundle with an empty Bundle lets the key checks below run
        // without null checks.
        Bundle appRestrictions = (restrictionsManager != null) ? restrictionsManager.getApplicationRestrictions() : null;
        if ( appRestrictions == null )
        {
            appRestrictions = new Bundle();
        }

        String firmwareFile = null;
        // containsKey keeps firmwareFile null when the key is absent; a value of a different type
        // also gives null, because Bundle.getString returns null on a type mismatch.
        if (appRestrictions.containsKey("firmwareFile"))
        {
            firmwareFile = appRestrictions.getString("firmwareFile");
        }

        String configFile = null;
        if ( appRestrictions.containsKey( "configFile" ) )
        {
            configFile = appRestrictions.getString( "configFile" );
        }

        // Defaults to false, both when the key is absent and when Bundle.getBoolean finds a
        // non-boolean value.
        boolean alwaysApplyConfig = false;
        if ( appRestrictions.containsKey( "alwaysApplyConfig" ) )
        {
            alwaysApplyConfig = appRestrictions.getBoolean( "alwaysApplyConfig" );
        }

        return new AppConfig(firmwareFile, configFile, alwaysApplyConfig);
    }

    @Override
    public String getChangeAction()
    {
        return Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED;
    }

    /**
     * Doing nothing is enough here, because readAppConfig reads the restrictions again on every
     * call.
     */
    @Override
    public void handleChange(Intent intent)
    {
        // we read the config on-demand instead
    }
}
