/*
 * Pairs a command with either a fixed text value or a DownloadTask; subclasses decide what
 * getValue sends and what getLabel shows.
 */
package com.solvilio.mxconnect.transfer;

public abstract class DownloadSource {

    /**
     * Stays null for sources built from text.
     */
    protected DownloadTask<?> dataSource;
    protected String value;

    public DownloadSource(String value) {
        this.value = value;
    }

    public DownloadTask<?> getDataSource() {
        return dataSource;
    }

    public abstract String getValue();

    public abstract String getLabel();

    public DownloadSource(DownloadTask<?> source) {
        dataSource = source;
    }
}
