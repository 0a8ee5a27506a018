/*
 * Registers four listeners on a DmccConnection and moves every frame of a requested type onto the
 * executor. There each frame becomes a ResultEntry carrying the ids parsed from its XML or SVG,
 * and the entry is merged with the partial ResultSummary objects it relates to. A summary that
 * covers all requested types goes to the listener and is dropped; the others wait in summaries
 * until later items complete them. stop unregisters the four listeners.
 */
package com.solvilio.mxconnect.result.model;

import com.solvilio.mxconnect.connection.DmccConnection;
import com.solvilio.mxconnect.connection.ReadType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Collects the reader's results of the requested types from the connection, joins related ones in
 * ResultSummary objects and hands each complete one to the listener as a ResultList. Items are
 * handled, and the listener called, on the executor.
 * <p>
 * Images carry no id: an image takes the oldest image id that a result or graphic has referred to
 * and no image holds yet, or, when there is none, waits for the next such reference.
 */
public class ResultReader {

    public interface ResultListener {
        void onResultsReady(ResultList resultList);

        void onItemReady(ResultItem resultItem);
    }

    private final DmccConnection connection;
    private final EnumSet<ReadType> readTypes;
    private final Executor executor;
    /**
     * Volatile because setListener may run on any thread while collect reads the field on the
     * executor. Items collected while it is null are not reported, and a summary completed during
     * that time is lost.
     */
    private volatile ResultListener listener;

    // Used on the executor only.
    private final List<ResultSummary> summaries = new ArrayList<ResultSummary>();
    /**
     * Image ids referred to, oldest first, that no image has arrived for yet. This queue and
     * unclaimedImages are never both non-empty, since each side takes from the other before it
     * queues.
     */
    private final ArrayDeque<Integer> awaitedImageIds = new ArrayDeque<Integer>();
    private final ArrayDeque<byte[]> unclaimedImages = new ArrayDeque<byte[]>();

    // Listeners of the frames XML_RESULT, IMAGE, IMAGE_GRAPHICS and READ_STRING.
    private final DmccConnection.ImageListener xmlListener =
            (connection, length, xml) -> add(ReadType.READ_XML, xml);
    private final DmccConnection.BinaryListener imageListener =
            (connection, length, data) -> add(ReadType.IMAGE, data);
    private final DmccConnection.StatisticsListener graphicsListener =
            (connection, length, svg) -> add(ReadType.IMAGE_GRAPHICS, svg);
    private final DmccConnection.ReadListener stringListener =
            (connection, text) -> add(ReadType.READ_STRING, text);

    public ResultReader(DmccConnection connection, EnumSet<ReadType> readTypes, Executor executor)
    {
        this.connection = connection;
        // A copy, so later changes to the caller's set do not change what counts as complete.
        this.readTypes = EnumSet.copyOf(readTypes);
        this.executor = executor;
        // Frames flow from this point on, so items can arrive before setListener is called.
        connection.addImageListener(xmlListener);
        connection.addBinaryListener(imageListener);
        connection.addStatisticsListener(graphicsListener);
        connection.addReadListener(stringListener);
    }

    public void setListener(ResultListener listener)
    {
        this.listener = listener;
    }

    /**
     * Items already queued on the executor are still handled.
     */
    public void stop()
    {
        connection.removeImageListener(xmlListener);
        connection.removeBinaryListener(imageListener);
        connection.removeStatisticsListener(graphicsListener);
        connection.removeReadListener(stringListener);
    }

    private void add(final ReadType type, final Object data)
    {
        // Types not asked for would never complete a summary.
        if (readTypes.contains(type))
            executor.execute(() -> onItem(type, data));
    }

    private void onItem(ReadType type, Object data)
    {
        switch (type) {
            case READ_XML:
                collect(xmlEntry((String) data));
                break;
            case IMAGE_GRAPHICS:
                collect(svgEntry((String) data));
                break;
            case IMAGE:
                // With one awaited id, say 4, the image becomes IMAGE 4 at once; with none, it
                // waits for the next reference.
                if (awaitedImageIds.isEmpty())
                    unclaimedImages.add((byte[]) data);
                else
                    collect(imageEntry(awaitedImageIds.poll(), (byte[]) data));
                break;
            default:
                // READ_STRING gets id -1 and no references, so it forms a summary on its own.
                collect(new ResultEntry(new ResultItem(new ResultFilter(type, -1), data)));
                break;
        }
    }

    private ResultEntry xmlEntry(String xml)
    {
        ResultXmlParser.ParsedResults parsed = ResultXmlParser.parseResults(xml);
        // The smallest result id names the item: ids {5, 3} give 3, and no ids give -1.
        int id = parsed.ids.isEmpty() ? -1 : Collections.min(parsed.ids);
        ResultEntry entry = new ResultEntry(new ResultItem(new ResultFilter(ReadType.READ_XML, id), xml));
        entry.resultIds.addAll(parsed.ids);
        for (int imageId : parsed.imageIds)
            referToImage(entry, imageId);
        return entry;
    }

    private ResultEntry svgEntry(String svg)
    {
        ResultXmlParser.ParsedSvg parsed = ResultXmlParser.parseSvg(svg);
        ResultEntry entry = new ResultEntry(new ResultItem(new ResultFilter(ReadType.IMAGE_GRAPHICS, parsed.imageId), svg));
        entry.graphicIds.addAll(parsed.graphicIds);
        // Only a positive image id counts as a reference; an id of 0 or below claims no image.
        if (parsed.imageId > 0)
            referToImage(entry, parsed.imageId);
        return entry;
    }

    private ResultEntry imageEntry(int imageId, byte[] data)
    {
        ResultEntry entry = new ResultEntry(new ResultItem(new ResultFilter(ReadType.IMAGE, imageId), data));
        // Recorded so that a summary can join the image with the entries whose resultImageIds hold
        // the same id.
        entry.imageIds.add(imageId);
        return entry;
    }

    /**
     * The entry then needs the requested image and graphics of that id; an image waiting for an id
     * takes it.
     */
    private void referToImage(ResultEntry entry, int imageId)
    {
        entry.resultImageIds.add(imageId);
        for (ReadType type : EnumSet.of(ReadType.IMAGE, ReadType.IMAGE_GRAPHICS)) {
            // An SVG referring to image 4 needs IMAGE 4 but not IMAGE_GRAPHICS 4, which is itself;
            // an XML result needs both when both were requested.
            if (readTypes.contains(type) && type != entry.getItem().getFilter().getReadType())
                entry.filters.add(new ResultFilter(type, imageId));
        }
        // One image per id: when an XML result and an SVG both refer to 4, the second call finds 4
        // already awaited and stops. holdsImage sees only summaries still waiting, not those
        // already reported.
        if (!readTypes.contains(ReadType.IMAGE) || awaitedImageIds.contains(imageId) || holdsImage(imageId))
            return;
        // When an image is waiting, it is collected here, before the entry that claimed it, so
        // that entry merges with it when the entry is collected in turn.
        if (unclaimedImages.isEmpty())
            awaitedImageIds.add(imageId);
        else
            collect(imageEntry(imageId, unclaimedImages.poll()));
    }

    private boolean holdsImage(int imageId)
    {
        ResultFilter filter = new ResultFilter(ReadType.IMAGE, imageId);
        for (ResultSummary summary : summaries) {
            if (summary.getResultsByFilter().containsKey(filter))
                return true;
        }
        return false;
    }

    private void collect(ResultEntry entry)
    {
        // Read once, so both calls below use the same listener. The item is reported before
        // merging, so onItemReady always comes before the onResultsReady that includes it.
        ResultListener listener = this.listener;
        if (listener != null)
            listener.onItemReady(entry.getItem());

        ResultSummary summary = new ResultSummary();
        summary.add(entry);
        // Joins every summary related to this one, directly or through another one.
        boolean merged = true;
        while (merged) {
            merged = false;
            for (ResultSummary other : summaries) {
                // After a merge the scan starts over, because removing inside the for-each would
                // break its iterator and the grown summary may now relate to summaries already
                // passed.
                if (other.mergeInto(summary)) {
                    summaries.remove(other);
                    merged = true;
                    break;
                }
            }
        }

        // An incomplete summary waits in the list; a complete one is never stored, so its ids are
        // forgotten once it is reported.
        if (!summary.matches(readTypes)) {
            summaries.add(summary);
            return;
        }
        if (listener != null)
            listener.onResultsReady(ResultSummary.filter(summary, ResultSummary.hasImageGraphicsType(readTypes)));
    }
}
