/*
 * Immutable pair of the ResultFilter that names the item and the raw data the reader sent for it.
 */
package com.solvilio.mxconnect.result.model;

/**
 * One piece of a read result as the reader sent it: the XML or SVG text, the read string, or the
 * image bytes.
 */
public final class ResultItem {

    private final ResultFilter filter;
    private final Object data;

    ResultItem(ResultFilter filter, Object data)
    {
        this.filter = filter;
        this.data = data;
    }

    public ResultFilter getFilter()
    {
        return filter;
    }

    /**
     * A byte[] for images, a String otherwise.
     */
    public Object getData()
    {
        return data;
    }

    public String getDataString()
    {
        // Image bytes are turned into text with the platform's default charset; when data is null,
        // the method returns null.
        return data instanceof byte[] ? new String((byte[]) data) : (String) data;
    }

    public boolean isValid()
    {
        return data != null;
    }
}
