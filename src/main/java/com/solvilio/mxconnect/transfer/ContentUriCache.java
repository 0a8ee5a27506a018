/*
 * Copies the content behind content-scheme URIs into files in the app's cache directory, so that
 * it can be read as plain files. The file name is derived from the URI string's hash code, which
 * makes getCacheFile a pure lookup; DownloadFactory uses it to find a file that cacheContent wrote
 * earlier.
 */
package com.solvilio.mxconnect.transfer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentUriCache {

    private Context context;
    private File cacheDir;

    public ContentUriCache(Context context) {
        this.context = context;
        cacheDir = context.getCacheDir();
    }

    /**
     * Both streams are closed when copying ends or fails; the loop stops when read returns 0 or
     * -1.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[1024];
            int bytes;
            while((bytes = input.read(buffer)) > 0)
                output.write(buffer, 0, bytes);
        }
    }

    public static boolean isContentUri(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    public File getCacheFile(Uri contentUri) {
        // The hash is written as unsigned hex, so a hash of -1 becomes ffffffff.data.
        String fileName = Integer.toHexString(
                contentUri.toString().hashCode()) + ".data";
        return new File(cacheDir, fileName);
    }

    public void cacheContent(Uri uri) throws IOException {
        File file = getCacheFile(uri);
        ContentResolver resolver = context.getContentResolver();
        // in is closed here too when the cache file cannot be opened.
        try (InputStream in = resolver.openInputStream(uri)) {
            copyStream(in, new FileOutputStream(file));
        }
    }
}
