/*
 * Reads and writes one history string in the given SharedPreferences under a fixed key.
 */
package com.solvilio.mxconnect.service;

import android.content.SharedPreferences;

public class HistoryStore extends ServiceComponent {
    private SharedPreferences preferences;

    HistoryStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getHistory() {
        return preferences.getString("history_model_key", null);
    }

    public String saveHistory(String historyModel) {
        preferences.edit()
                .putString("history_model_key", historyModel)
                .apply();
        // apply updates the in-memory preferences at once, so this read returns the value just
        // saved.
        return getHistory();
    }
}
