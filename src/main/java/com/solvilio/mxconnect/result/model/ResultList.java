/*
 * Holds a mutable list of result items; its constructor is package-private, so only code in this
 * package creates one.
 */
package com.solvilio.mxconnect.result.model;

import java.util.ArrayList;
import java.util.List;

public class ResultList
{
    private List<ResultItem> items = new ArrayList<ResultItem>();

    ResultList() {}

    public List<ResultItem> getItems()
    {
        return items;
    }
}
