/*
 * Reads a local file into memory on the single worker thread supplied by ThreadedSource. It
 * reports a zero progress first, then the byte count and the content, or the read error.
 */
package com.solvilio.mxconnect.transfer;

import java.io.File;
import java.io.IOException;

public class FileSource extends ThreadedSource<File>
{
    public FileSource(File payload) {
        this(payload, false);
    }

    /**
     * The public constructor always passes false, so the file is never deleted after reading.
     */
    private FileSource(File payload, boolean deleteFileOnRead) {
        super(payload, deleteFileOnRead);
    }

    private void readFile(File file) {
        byte[] buff;
        try {
            buff = readAll(file);
        } catch (IOException e) {
            e.printStackTrace();
            notifyError(e);
            return;
        }

        if (buff != null)  {
            notifyProgress(buff.length, 0L);
            notifySuccess(buff);
        } else {
            notifyError(new UnknownError());
        }
    }

    @Override
    protected void start(File payload) {
        notifyProgress(0L, 0L);
        executor.execute(() -> readFile(payload));
    }
}
