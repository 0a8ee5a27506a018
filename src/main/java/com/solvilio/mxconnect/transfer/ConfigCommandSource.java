/*
 * Builds the CONFIG.LOAD command line from the byte size of the attached data task and keeps it as
 * the label.
 */
package com.solvilio.mxconnect.transfer;

import java.util.Locale;

public class ConfigCommandSource extends DownloadSource {

    private String command;

    public ConfigCommandSource(DownloadTask<?> source) {
        super(source);
    }

    @Override
    public String getValue() {
        if (dataSource == null)
            throw new IllegalArgumentException("DataSource must be set for config upload");
        // getLabel returns this cached text, so it is null until getValue runs; the size is 0
        // until the task has delivered data, and 1024 loaded bytes give CONFIG.LOAD 1024.
        return command = String.format(Locale.getDefault(),
                "CONFIG.LOAD %d", dataSource.getSize());
    }

    @Override
    public String getLabel() {
        return command;
    }
}
