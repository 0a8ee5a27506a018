/*
 * Supplies BaseDataReader's raw JSON by querying the app's content provider through a
 * ContentResolver and reading one text column from the first row of each result. Any exception
 * during a query is printed and swallowed, so a failed query or an empty cursor comes back to the
 * parsing layer as null.
 */
package com.solvilio.mxconnect.provider;

import android.content.ContentResolver;
import android.database.Cursor;

import com.solvilio.mxconnect.MXConnectApplication;
import com.google.gson.Gson;

public class ProviderDataReader extends BaseDataReader {

    private final ContentResolver resolver;

    public ProviderDataReader(ContentResolver resolver, Gson gson) {
        super(gson);
        this.resolver = resolver;
    }

    @Override
    protected String queryUpdateResultValue() {

        String responseStr = null;
        // try-with-resources closes the cursor on every path, and a null cursor is allowed because
        // Java skips closing a null resource.
        try (Cursor cursor = resolver.query(MXConnectApplication.configUpdateResultUri(
        ), null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    responseStr = cursor.getString(cursor.getColumnIndex("app_config_update_result_value"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseStr;
    }

    @Override
    protected  String queryHistoryModelValue() {
        String response = null;
        try  (Cursor cursor = resolver.query(MXConnectApplication.historyUri(), null, null, null, null)){
            if (cursor != null && cursor.moveToFirst()) {
                response = cursor.getString(cursor.getColumnIndex("history_model_value"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }
}
