/*
 * A task whose payload is already in memory: starting it reports the same bytes as an immediate,
 * synchronous success.
 */
package com.solvilio.mxconnect.transfer;

public class ByteArrayTask extends DownloadTask<byte[]> {

    public ByteArrayTask(byte[] data) {
        super(data);
    }

    @Override
    protected void start(byte[] data) {
        notifySuccess(data);
    }
}
