/*
 * Holds one ResultItem with the ids it carries and refers to. ResultReader fills these ids, and
 * ResultSummary compares them to decide which items belong together.
 */
package com.solvilio.mxconnect.result.model;

import java.util.HashSet;

/**
 * An item with the ids it holds and refers to, in the sets ResultSummary collects: resultIds and
 * imageIds hold result and image ids; graphicIds are the result ids that graphics refer to,
 * resultImageIds the image ids that results and graphics refer to; filters are the items that
 * must join this one.
 */
public final class ResultEntry {

    private final ResultItem item;
    /**
     * These sets are package-visible and all start empty; ResultReader adds to them right after it
     * creates the entry.
     */
    final HashSet<Integer> resultIds = new HashSet<Integer>();
    final HashSet<Integer> imageIds = new HashSet<Integer>();
    final HashSet<Integer> graphicIds = new HashSet<Integer>();
    final HashSet<Integer> resultImageIds = new HashSet<Integer>();
    final HashSet<ResultFilter> filters = new HashSet<ResultFilter>();

    ResultEntry(ResultItem item)
    {
        this.item = item;
    }

    public ResultItem getItem()
    {
        return item;
    }
}
