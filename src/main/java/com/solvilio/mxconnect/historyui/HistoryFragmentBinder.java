/*
 * Assigns the fragment's package-private data reader from outside the fragment.
 */
package com.solvilio.mxconnect.historyui;

import com.solvilio.mxconnect.provider.BaseDataReader;

public final class HistoryFragmentBinder {
    public static void bindDataSource(HistoryFragment f, BaseDataReader source) {
        f.dataReader = source;
    }
}
