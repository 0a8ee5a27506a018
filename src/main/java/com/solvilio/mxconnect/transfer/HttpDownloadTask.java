/*
 * Downloads an OkHttp request asynchronously and delivers the whole body as one byte array. start
 * enqueues the call; the callback reads the body in 2048-byte chunks, sends progress against the
 * declared length, and then checks the collected bytes against that length before reporting
 * success. A transport failure marks the task cancelled and reports the IOException.
 */
package com.solvilio.mxconnect.transfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpDownloadTask extends DownloadTask<okhttp3.Request> {

    private long contentLength;
    private okhttp3.OkHttpClient httpClient;

    public HttpDownloadTask(okhttp3.Request request, okhttp3.OkHttpClient httpClient) {
        super(request);
        this.httpClient = httpClient;
    }

    @Override
    protected void start(final okhttp3.Request request) {
        okhttp3.Call call = httpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {

                // A false isSuccessful() or a null body ends the task with an error before any progress is
                // sent.
                if (!response.isSuccessful()) {
                    response.close();
                    notifyError(new IOException("Bad HTTP response code: " +
                            response.code()));
                    return;
                }
                if (response.body() == null) {
                    notifyError(new UnknownError());
                    return;
                }

                // contentLength() is -1 when the length is unknown, and such a streamed body
                // succeeds with any non-null data.
                contentLength = response.body().contentLength();
                boolean isStreaming = contentLength == -1;

                // For a streamed body this first call carries a total of -1.
                notifyProgress(0, contentLength);

                byte[] data = null;
                // body, stream and buffer are closed before the result is checked
                try (okhttp3.ResponseBody body = response.body();
                     InputStream is = body.byteStream();
                     ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

                    int bytesRead;
                    byte[] buffer = new byte[2048];

                    // Reading stops at the end of the stream or once cancel has been called, so no
                    // bytes are written after cancellation.
                    while (((bytesRead = is.read(buffer)) > 0) && !cancelled) {
                        bos.write(buffer, 0, bytesRead);
                        // Progress inside the loop is skipped when the declared length is 0.
                        if (contentLength != 0)
                            notifyProgress(bos.size(), contentLength);
                        data = bos.toByteArray();
                    }
                } catch (Exception ex) {
                    notifyError(ex);
                    return;
                }

                // A cancelled task ends without any report, neither success nor error.
                if (cancelled)
                    return;

                // Success needs the byte count to match the declared length, so 5000 bytes read
                // against a length of 5000 pass; an empty body never enters the loop, leaves data
                // null and fails.
                boolean success = ((data != null) && ((data.length == contentLength) || isStreaming));

                if (success) {
                    if (contentLength == 0)
                        notifyProgress(data.length, 0);
                    notifySuccess(data);
                } else
                    notifyError(new UnknownError());
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException ex) {
                cancel();
                notifyError(ex);
            }
        });
    }
}
