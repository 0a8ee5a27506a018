/*
 * Extends Transfer so payload bytes can be fetched ahead of time with fetchData and reused. send
 * writes the cached bytes straight to the connection, and falls back to the normal fetch-then-send
 * path while nothing is cached.
 */
package com.solvilio.mxconnect.transfer;

import app.log.Log2;

import com.solvilio.mxconnect.connection.DmccConnection;

public class CachedCommand extends Transfer
{
    /**
     * Set only by a successful fetchData. A null result leaves it null, so send keeps fetching.
     */
    private byte[] cachedData;

    protected CachedCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void send(DmccConnection dmccConnection) {
        if (cachedData != null) {
            sendCommand(dmccConnection, cachedData);
        } else {
            super.send(dmccConnection);
        }
    }

    public void fetchData() {
        if (dataSource.getDataSource() != null) {
            Log2.info("Obtaining data");
            dataSource.getDataSource().execute(new DownloadTask.Callback() {
                @Override
                public void onSuccess(byte[] result) {
                    cachedData = result;
                    notifyData(dataSource, result, null);
                }

                @Override
                public void onError(Throwable err) {
                    notifyData(dataSource, null, err);
                }
            });
        }
    }
}
