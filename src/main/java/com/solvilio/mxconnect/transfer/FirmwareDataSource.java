/*
 * Builds the FIRMWARE.LOAD command line for a firmware transfer from the task's size and the
 * current local time, and keeps the last built line as the label.
 */
package com.solvilio.mxconnect.transfer;

import com.solvilio.mxconnect.util.DateFormats;

import org.threeten.bp.LocalDateTime;

import java.util.Locale;

public class FirmwareDataSource extends DownloadSource
{
    private String lastCommand;

    public FirmwareDataSource(DownloadTask<?> dataSource) {
        super(dataSource);
    }

    @Override
    public String getValue()
    {
        if (dataSource == null) {
            throw new IllegalArgumentException("DataSource must be set for firmware update");
        }

        String createModifyDate = DateFormats.getDotFormatter().format(LocalDateTime.now());

        lastCommand = String.format(Locale.getDefault(), "FIRMWARE.LOAD %d \"%s\" \"mxc\" \"mxc\"",
                dataSource.getSize(), createModifyDate);
        return lastCommand;
    }

    @Override
    public String getLabel() {
        // Null until getValue has run once.
        return lastCommand;
    }
}
