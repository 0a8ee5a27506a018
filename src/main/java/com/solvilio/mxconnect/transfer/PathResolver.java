/*
 * Expands placeholder tokens in a path string into directories that subclasses supply. $SDCARD$ or
 * $INTERNAL$ becomes the storage directory, then $DOWNLOADS$ or $DOWNLOAD$ becomes the download
 * directory.
 */
package com.solvilio.mxconnect.transfer;

import java.util.ArrayList;
import java.util.List;

public abstract class PathResolver
{
    private static final String[] storageTokens = new String[] {
            "SDCARD",
            "INTERNAL"
    };

    private static final String[] folderTokens = new String[] {
            "DOWNLOADS",
            "DOWNLOAD"
    };

    public String resolve(String path) {
        if (path == null) {
            return null;
        }

        List<Replacement> replacements = new ArrayList<>();
        replacements.add(new Replacement(storageTokens, getStorageDir()));
        replacements.add(new Replacement(folderTokens, getDownloadDir()));
        for (Replacement entry : replacements) {
            path = entry.apply(path);
        }
        return path;
    }

    protected abstract String getDownloadDir();

    protected abstract String getStorageDir();

    private class Replacement
    {
        private String[] tokens;
        private String value;

        public Replacement(String[] tokens, String value) {
            this.tokens = tokens;
            this.value = value;
        }

        public String apply(String directoryValue) {
            for (String token : this.tokens) {
                // Matching ignores case and needs the surrounding dollar signs, and every
                // occurrence is replaced. With a storage directory of /storage/emulated/0,
                // $sdcard$/fw.bin gives /storage/emulated/0/fw.bin, while a bare SDCARD is left
                // alone.
                directoryValue = directoryValue.replaceAll("(?i)\\$" + token + "\\$", this.value);
            }
            return directoryValue;
        }
    }
}
