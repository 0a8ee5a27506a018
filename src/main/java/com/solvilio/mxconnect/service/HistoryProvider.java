/*
 * Serves two content URIs under the history authority through the ContentProvider interface.
 * "history" reads and writes one string kept in SharedPreferences through HistoryStore.
 * "app_config_update_result" holds one string only in this provider's memory. insert and update
 * both go through handleWrite. query wraps the stored value in a one-row cursor, and delete and
 * getType always throw.
 */
package com.solvilio.mxconnect.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.jakewharton.threetenabp.AndroidThreeTen;

import com.solvilio.mxconnect.MXConnectApplication;

public class HistoryProvider extends ContentProvider {
    /**
     * The preference file name is the app package plus a fixed suffix, so history is kept per
     * package.
     */
    private static final String preferenceName = MXConnectApplication.getAppPackage() + "_history_preference";
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int HISTORY_URI_CODE = 1;
    private static final int APP_CONFIG_UPDATE_RESULT_URI_CODE = 2;

    private HistoryStore historyStore;
    /**
     * Not persisted, so it is lost with the provider instance; a query before any write returns a
     * row holding null.
     */
    private String appConfigUpdateResult;

    static {
        uriMatcher.addURI(MXConnectApplication.historyAuthority(), "history", HISTORY_URI_CODE);
        uriMatcher.addURI(MXConnectApplication.historyAuthority(), "app_config_update_result", APP_CONFIG_UPDATE_RESULT_URI_CODE);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return this.handleWrite(uri, values);
    }

    @Override
    public boolean onCreate() {
        AndroidThreeTen.init(this.getContext());
        // Without a context historyStore stays null, and then both queries return null and history
        // writes are dropped.
        if (getContext() != null) {
            historyStore = new HistoryStore(getContext().getSharedPreferences(preferenceName, 0));
        }

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Both branches need historyStore to be non-null, although the result branch never reads
        // it; unmatched URIs return null.
        if (uriMatcher.match(uri) == HISTORY_URI_CODE && historyStore != null) {
            return buildCursor("history_model_value", historyStore.getHistory());
        } else if (uriMatcher.match(uri) == APP_CONFIG_UPDATE_RESULT_URI_CODE && historyStore != null) {
            return buildCursor("app_config_update_result_value", appConfigUpdateResult);
        } else {
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        this.handleWrite(uri, values);
        // Always reports zero rows changed, whatever handleWrite did.
        return 0;
    }

    /**
     * Always exactly one column and one row, even when colValue is null.
     */
    private MatrixCursor buildCursor(String colName, String colValue) {
        MatrixCursor cursor = new MatrixCursor(new String[] {colName}, 1);
        MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
        rowBuilder.add(colValue);
        return cursor;
    }

    private Uri handleWrite(Uri uri, ContentValues values) {
        // A null ContentValues drops the write and returns null.
        if (values != null) {
            if (uriMatcher.match(uri) == HISTORY_URI_CODE && historyStore != null) {
                String historyModelValue = values.getAsString("history_model_value");
                historyStore.saveHistory(historyModelValue);

                // Only a history write returns a URI; result writes and dropped writes return
                // null.
                return MXConnectApplication.historyUri();
            } else if (uriMatcher.match(uri) == APP_CONFIG_UPDATE_RESULT_URI_CODE) {
                appConfigUpdateResult = values.getAsString("app_config_update_result_value");
            }
        }

        return null;
    }
}
