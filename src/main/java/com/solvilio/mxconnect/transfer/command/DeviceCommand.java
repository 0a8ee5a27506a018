/*
 * Stores at most one intent on disk as Gson JSON, through SerializableIntent, and hands it back
 * once. hasStoredIntent tells whether loadIntent has anything to read.
 */
package com.solvilio.mxconnect.transfer.command;

import android.content.Intent;

import com.google.gson.Gson;
import com.solvilio.mxconnect.intenthandler.model.SerializableIntent;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Keeps the one intent that arrived while no reader was connected, as JSON in a file under the
 * given folder, until the service runs it. Saving again replaces the stored intent.
 */
public class DeviceCommand {
    private final File file;
    private final Gson gson;

    public DeviceCommand(File dir, Gson gson) {
        this.file = new File(dir, "stored_intent.json");
        this.gson = gson;
    }

    public boolean hasStoredIntent() {
        return file.exists();
    }

    public void saveIntent(Intent intent) throws IOException {
        // FileWriter truncates the file, so a new save replaces the old intent; try-with-resources
        // closes the writer even if Gson throws.
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(new SerializableIntent(intent), writer);
        }
    }

    /**
     * Returns the stored intent and deletes it, so the service runs it only once.
     */
    public Intent loadIntent() {
        try (Reader reader = new FileReader(file)) {
            return gson.fromJson(reader, SerializableIntent.class).toIntent();
        } catch (IOException e) {
            throw new IllegalStateException("The stored intent cannot be read", e);
        } finally {
            // The file is deleted in every case, also when reading fails, so a broken file is not
            // read again. A missing file fails as an IOException, and so reaches the caller as an
            // IllegalStateException.
            file.delete();
        }
    }
}
