package com.solvilio.mxconnect.settings;

import com.solvilio.mxconnect.provider.BaseDataReader;
import com.solvilio.mxconnect.restrictions.AppConfigSource;

public final class SettingsFragmentInjector {

    /**
     * Sets the package-private field directly. This must happen before the fragment reads
     * configSource.
     */
    public static void injectConfigSource(SettingsFragment instance, AppConfigSource configSource) {
        instance.configSource = configSource;
    }

    public static void injectDataReader(SettingsFragment instance, BaseDataReader dataReader) {
        instance.dataReader = dataReader;
    }
}
