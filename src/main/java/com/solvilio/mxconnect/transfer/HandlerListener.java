/*
 * Callbacks through which an IntentHandler reports status, progress and its final result code.
 */
package com.solvilio.mxconnect.transfer;

public interface HandlerListener<R>
{
    void onStatus(IntentHandler command, NotificationStatus status);

    void onProgress(IntentHandler command, NotificationStatus status, R data);

    void onCode(IntentHandler command, int resultCode, R data);
}
