/*
 * An IntentHandler for a plain text command: the dmcc string is handed to Transfer.Builder, and
 * every callback is inherited from IntentHandler.
 */
package com.solvilio.mxconnect.transfer;

import android.content.Intent;
import android.content.res.Resources;

public class DefaultNotifier extends IntentHandler {

    public DefaultNotifier(Resources resources, Intent intent, String dmcc) {
        super(resources, intent, new Transfer.Builder(dmcc));
    }
}
