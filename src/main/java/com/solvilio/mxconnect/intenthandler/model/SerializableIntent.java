/*
 * Copies an Intent's action, its data URI as a string and its integer "verbose" extra into plain
 * fields that Gson can serialize, and toIntent builds a new Intent from whichever of those fields
 * are non-null.
 */
package com.solvilio.mxconnect.intenthandler.model;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

/**
 * SerializableIntent is a simplified representation of an Intent which is Gson serializable.
 */
public class SerializableIntent {
    private String action;
    private String data;
    /**
     * Serialized under the JSON key "verbose", which is also the extra key read and written on the
     * Intent.
     */
    @SerializedName("verbose")
    private Integer verboseExtra;

    public SerializableIntent(Intent intent) {
        this.action = intent.getAction();
        this.data = intent.getData() != null ? intent.getData().toString() : null;
        // An absent extra falls back to Log.DEBUG, so the constructor never leaves this field
        // null.
        this.verboseExtra = intent.getIntExtra("verbose", Log.DEBUG);
    }

    public Intent toIntent() {
        Intent intent = new Intent();

        if (this.action != null) {
            intent.setAction(this.action);
        }
        if (this.data != null) {
            intent.setData(Uri.parse(this.data));
        }
        if (this.verboseExtra != null) {
            intent.putExtra("verbose", this.verboseExtra);
        }

        return intent;
    }
}
