/*
 * Injection entry points: each method fills the injected fields of one service or fragment
 * instance from the app-wide graph.
 */
package com.solvilio.mxconnect;

import com.solvilio.mxconnect.historyui.HistoryFragment;
import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.mxconnect.settings.SettingsFragment;

public interface AppComponent {


    void injectService(MXConnectService target);

    void injectSettings(SettingsFragment target);

    void injectRepository(HistoryFragment target);
}
