/*
 * Sends its string unchanged as the value and shows the same string as the label, with no data
 * task.
 */
package com.solvilio.mxconnect.transfer;

public class TextDataSource extends DownloadSource {

    public TextDataSource(String value) {
        super(value);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getLabel() {
        return value;
    }
}
