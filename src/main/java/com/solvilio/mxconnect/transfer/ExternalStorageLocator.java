/*
 * Supplies PathResolver with the public Downloads directory and the external storage directory.
 * Each path loses its first slash, so /storage/emulated/0 becomes storage/emulated/0.
 */
package com.solvilio.mxconnect.transfer;

import android.os.Environment;

import java.io.File;

public class ExternalStorageLocator extends PathResolver {

    @Override
    protected String getDownloadDir() {
        File path = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return path.getPath().replaceFirst("/", "");
    }

    @Override
    protected String getStorageDir() {
        File path = Environment.getExternalStorageDirectory();
        return path.getPath().replaceFirst("/", "");
    }
}
