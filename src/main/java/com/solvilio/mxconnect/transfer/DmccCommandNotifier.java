/*
 * Runs one text command and reports its outcome as an intent with a caller-chosen action,
 * optionally limited to one package and tagged with a command id. onResponse turns the
 * CommandResult into extras, and start answers at once with a ReaderNotAvailableException result
 * instead of starting the transfer when the connection is down.
 */
package com.solvilio.mxconnect.transfer;

import android.content.Intent;
import android.content.res.Resources;

import app.log.Log2;

import com.solvilio.mxconnect.connection.CommandResult;
import com.solvilio.mxconnect.connection.DmccConnection;
import com.solvilio.mxconnect.exception.ReaderNotAvailableException;

public class DmccCommandNotifier extends IntentHandler {

    private String action;
    private String packageName;

    /**
     * Boxed, so null means no command_id extra is added.
     */
    private Long commandId;

    public DmccCommandNotifier(Resources resources, Intent intent, String text, String action, String packageName) {
        this(resources, intent, text, null, action, packageName);
    }

    public DmccCommandNotifier(Resources resources, Intent intent, String text, Long commandId, String action, String packageName) {
        super(resources, intent, new Transfer.Builder(text));
        this.commandId = commandId;
        this.action = action;
        this.packageName = packageName;
    }


    /**
     * Null arguments leave their extras out, but success is always set, and it is true only for
     * status code 0. The value extra is stored as an int when it parses as one, so "42" becomes
     * 42, and otherwise as the original string.
     */
    private Intent buildResultIntent(String dmcc, Integer statusCode, Exception err, String value) {
        Intent intent = new Intent(action);

        if(dmcc != null)
            intent.putExtra("dmcc", dmcc);
        if(commandId != null)
            intent.putExtra("command_id", commandId.longValue());
        if(statusCode != null)
            intent.putExtra("status_code", statusCode.intValue());
        intent.putExtra("success", statusCode != null && statusCode == 0);
        if(err != null)
            intent.putExtra("error", (err != null ? err.toString() : null));
        if(value != null) {
            try {
                intent.putExtra("value", Integer.valueOf(value));
            } catch(Exception ex) {
                intent.putExtra("value", value);
            }
        }
        if(packageName != null)
            intent.setPackage(packageName);
        return intent;
    }

    @Override
    public void onResponse(Transfer transfer, DownloadSource source, CommandResult result) {
        // getStatus must return non-null here because its code is read unconditionally; the
        // source's label becomes the dmcc extra, and result code 1 is sent whether or not err is
        // set.
        int statusCode = result.getStatus().getCode();
        String value = result.getResponse();
        Exception err = result.getError();
        String dmcc = source.getLabel();
        Log2.debug("RESPONSE onDataAvailable %s error: %s", value, err);

        Intent intent = buildResultIntent(dmcc, statusCode, err, value);
        notifyResult(1, intent);
    }

    @Override
    public void start(DmccConnection connection) {
        if (connection.isConnected()) {
            super.start(connection);
        } else {
            // With no status code, the success extra is false and no status_code extra is added;
            // builder.build() is called to read the command label.
            Intent intent = buildResultIntent(builder.build().getDataSource() != null?
                            builder.build().getDataSource().getLabel():null,
                    null, new ReaderNotAvailableException(), "");
            notifyResult(-1, intent);
        }
    }

}
