package com.solvilio.mxconnect.transfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the whole response body into memory and reports it as one byte array.
 */
public class HttpDownloadTask extends DownloadTask<f.e0> {

    private long contentLength;
    private f.b0 httpClient;

    public HttpDownloadTask(f.e0 request, f.b0 httpClient) {
        super(request);
        this.httpClient = httpClient;
    }

    @Override
    protected void start(final f.e0 request) {
        f.j call = httpClient.q(request);
        call.r(new f.k() {
            @Override
            public void a(f.j call, f.g0 response) {

                // A false K() or a null body ends the task with an error before any progress is
                // sent.
                if (!response.K()) {
                    notifyError(new IOException("Bad HTTP response code: " +
                            response.F()));
                    return;
                }
                if (response.r() == null) {
                    notifyError(new UnknownError());
                    return;
                }

                contentLength = response.r().E();
                // A length of -1 means the size is unknown. Success then only requires that some
                // data arrived.
                boolean isStreaming = contentLength == -1;

                // Reports zero progress up front, so listeners can show progress before the first
                // chunk.
                notifyProgress(0, contentLength);

                byte[] data = null;
                // body, stream and buffer are closed before the result is checked
                try (f.h0 body = response.r();
                     InputStream is = body.r();
                     ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

                    int bytesRead;
                    byte[] buffer = new byte[2048];

                    // Stops at end of stream or after cancel(). A cancelled task reports neither
                    // success nor error.
                    while (((bytesRead = is.read(buffer)) > 0) && !cancelled) {
                        bos.write(buffer, 0, bytesRead);
                        if (contentLength != 0)
                            notifyProgress(bos.size(), contentLength);
                        data = bos.toByteArray();
                    }
                } catch (Exception ex) {
                    notifyError(ex);
                    return;
                }

                if (cancelled)
                    return;

                // With a known length, any mismatch fails. For example, 4096 expected but 2048
                // read is an error.
                boolean success = ((data != null) && ((data.length == contentLength) || isStreaming));

                if (success) {
                    if (contentLength == 0)
                        notifyProgress(data.length, 0);
                    notifySuccess(data);
                } else
                    notifyError(new UnknownError());
            }

            @Override
            public void b(f.j call, IOException ex) {
                cancel();
                notifyError(ex);
            }
        });
    }
}
