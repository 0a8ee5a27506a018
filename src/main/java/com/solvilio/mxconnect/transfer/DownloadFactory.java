/*
 * Picks a DownloadTask for a URI by scheme: file URIs resolve through ExternalStorageLocator to a
 * FileSource, content URIs map to their previously cached file, and schemes starting with http get
 * an HttpDownloadTask built on OkHttp. It also holds a static, id-keyed registry of
 * DownloadManagerSource tasks, filled by register and drained by completeDownload when a download
 * with that id finishes.
 */
package com.solvilio.mxconnect.transfer;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DownloadFactory {

    /**
     * Static, so registrations are shared by every factory instance; register keeps the first task
     * for an id and ignores later ones.
     */
    private static Map<Long, DownloadManagerSource> pendingTasks =
            new HashMap<>();
    private ContentUriCache contentUriCache;
    private DownloadTask.ProgressListener progressListener;

    protected DownloadFactory(Context context) {
        context = context.getApplicationContext();
    }

    private HttpDownloadTask createHttpDownload(Uri uri) {

        // Each HTTP download gets a new client with default settings.
        okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder().build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(uri.toString());
        okhttp3.Request request = builder.build();

        return new HttpDownloadTask(request, httpClient);
    }

    private DownloadTask<?> configure(DownloadTask<?> task) {
        // Applies the factory's progress listener, which may be null, to every created task.
        task.setProgressListener(progressListener);
        return task;
    }

    public static DownloadFactory create(Context context) {
        return new DownloadFactory(context);
    }

    public static void register(DownloadManagerSource task) {
        long id = task.getDownloadId();
        if (!pendingTasks.containsKey(id))
            pendingTasks.put(id, task);
    }

    public DownloadTask<?> createDownload(Uri uri) throws IOException {

        if ("file".equals(uri.getScheme())) {
            String path = new ExternalStorageLocator()
                    .resolve(uri.getPath());
            File file = new File(path);
            FileSource downloadTask = new FileSource(file);
            configure(downloadTask);
            return downloadTask;
        }
        // Content URIs are not read directly. The file must already be cached by the ContentUriCache,
        // or an IOException is thrown.
        if (ContentUriCache.isContentUri(uri)) {
            ContentUriCache cache = contentUriCache;
            if (cache == null)
                throw new IOException("Content Uri handler must be set for content Uri");
            File file = cache.getCacheFile(uri);
            if (!file.exists())
                throw new IOException("Content Uri file is not available");
            FileSource downloadTask = new FileSource(file);
            configure(downloadTask);
            return downloadTask;
        }
        // Anything else, including a null scheme, ends in the Unsupported protocol IOException.
        if ((uri.getScheme() != null) && uri.getScheme().startsWith("http")) {
            HttpDownloadTask downloadTask = createHttpDownload(uri);
            configure(downloadTask);
            return downloadTask;
        }
        throw new IOException("Unsupported protocol");
    }

    /**
     * Unknown ids are ignored; a matched task is loaded with the local URI and then removed from
     * the registry, so a second call for the same id does nothing.
     */
    public void completeDownload(long id, String localUri) {
        if (pendingTasks.containsKey(id)) {
            DownloadManagerSource task = pendingTasks.get(id);
            if (task != null) {
                task.load(localUri);
                pendingTasks.remove(id);
            }
        }
    }

    public void setContentUriCache(ContentUriCache cache) {
        contentUriCache = cache;
    }
}
