package com.solvilio.mxconnect.transfer;

public interface HandlerListener<R>
{
    void onStatus(IntentHandler command, NotificationStatus status);

    void onComplete(IntentHandler command, NotificationStatus result, R data);

    void onCode(IntentHandler command, int resultCode, R data);
}
