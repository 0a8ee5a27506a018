/*
 * Writes a history JSON through insert on the history URI and a config-update result through
 * update on its own URI. It then queries each URI and compares the single column with what was
 * written. The provider must keep both values verbatim and return them on the first row.
 */
package com.solvilio.mxconnect.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.solvilio.mxconnect.MXConnectApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The history provider's two URIs answer queries with what was written to them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void queriesReturnWhatWasInsertedOrUpdated() {
        ContentValues history = new ContentValues();
        history.put("history_model_value", "{\"lastConnectedDeviceSerial\":\"1A2305PX0042\",\"historyEvents\":[]}");
        // Insert must hand back the history URI itself, not a row-specific URI.
        assertEquals(MXConnectApplication.historyUri(), resolver.insert(MXConnectApplication.historyUri(), history));
        ContentValues result = new ContentValues();
        result.put("app_config_update_result_value", "{\"configUploadResult\":\"SUCCESS\"}");
        // The config result goes in through update with no selection, yet the query must still
        // find it.
        resolver.update(MXConnectApplication.configUpdateResultUri(), result, null, null);

        assertEquals(history.getAsString("history_model_value"), read(MXConnectApplication.historyUri(), "history_model_value"));
        assertEquals(result.getAsString("app_config_update_result_value"), read(MXConnectApplication.configUpdateResultUri(), "app_config_update_result_value"));
    }

    private String read(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // Only the first row is read; a query returning no rows would fail at getString.
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }
}
