/*
 * Collects result entries keyed by their filters and keeps the union of the ids each entry
 * carries: its result and image ids, and the ids it refers to among results, images and graphics.
 * Entries come in through add(). matches() then decides whether the collection is complete for a
 * requested set of read types. mergeInto() copies all entries into another summary when the two
 * share ids. filter() turns the collected entries into a ResultList.
 */
package com.solvilio.mxconnect.result.model;

import com.solvilio.mxconnect.connection.ReadType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ResultSummary {

    /**
     * matches() and mergeInto() check graphicIds against resultIds and resultImageIds against
     * imageIds, so each pair must be filled from the same kind of entry fields.
     */
    private HashSet<Integer> resultIds = new HashSet();
    private HashSet<Integer> graphicIds = new HashSet();
    private HashSet<Integer> imageIds = new HashSet();
    private HashSet<Integer> resultImageIds = new HashSet();
    private HashSet<ResultFilter> resultFilters = new HashSet();
    public EnumSet<ReadType> readTypes = EnumSet.noneOf(ReadType.class);
    public HashMap<ResultFilter, ResultEntry> resultsByFilter = new HashMap();

    /**
     * With graphicsRequired false, every entry's item is kept; with it true, only items whose
     * isValid() returns true are kept. Items come out in HashMap iteration order, not in the order
     * entries were added.
     */
    public static ResultList filter(ResultSummary results, boolean graphicsRequired)
    {
        ResultList items = new ResultList();

        HashSet<ResultFilter> added = new HashSet(results.getResultsByFilter().size());

        for ( ResultFilter filter : results.getResultsByFilter().keySet() ) {
            if (!added.contains(filter)
                    && (results.getResultsByFilter().get(filter).getItem().isValid() || !graphicsRequired)) {
                items.getItems().add(results.getResultsByFilter().get(filter).getItem());
                added.add(filter);
            }
        }
        return items;
    }

    /**
     * Joins ids with commas in set iteration order, so {3, 7} gives "3,7" and an empty set gives
     * an empty string.
     */
    static String join(Iterable<Integer> ids)
    {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids)
            sb.append(String.format("%s%s", sb.length() > 0 ? "," : "", id));
        return sb.toString();
    }

    public static boolean hasImageType(EnumSet<ReadType> types)
    {
        return (types.contains(ReadType.IMAGE));
    }
    public static boolean hasImageGraphicsType(EnumSet<ReadType> types){
        return (types.contains(ReadType.IMAGE_GRAPHICS));
    }

    public static boolean hasReadXmlType(EnumSet<ReadType> types){
        return (types.contains(ReadType.READ_XML));
    }

    /**
     * Returns true at the first element of ids2 found in ids1; an empty ids2 gives false.
     */
    private static <T> boolean containsAny(Set<T> ids1, Set<T> ids2)
    {
        for ( T item : ids2 )
            if ( ids1.contains(item) )
                return true;
        return false;
    }

    public void add(ResultEntry result)
    {
        // A second entry with an equal filter replaces the first in the map, while readTypes and
        // the id sets only grow, so ids from the replaced entry stay.
        resultsByFilter.put(result.getItem().getFilter(), result);
        readTypes.add(result.getItem().getFilter().getReadType());

        for ( int id : result.resultIds )
            resultIds.add(id);
        for ( int id : result.imageIds )
            imageIds.add(id);
        for ( int id : result.graphicIds)
            graphicIds.add(id);
        for ( int id : result.resultImageIds)
            resultImageIds.add(id);

        for ( ResultFilter resultFilter : result.filters)
            resultFilters.add(resultFilter);
    }

    public String imageIdsText() {return join(imageIds); }
    public String resultIdsText() {return join(resultIds); }
    public String resultImageIdsText() {return join(resultImageIds); }
    public String graphicIdsText() {return join(graphicIds); }

    public HashMap<ResultFilter, ResultEntry> getResultsByFilter()
    {
        return resultsByFilter;
    }

    /**
     * Lists each filter in the form type[id], comma separated, in map iteration order.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for ( ResultFilter filter : resultsByFilter.keySet() ) {
            sb.append(String.format("%s%s[%d]",
                    sb.length() > 0 ? "," : "", filter.getReadType(), filter.getId()));
        }
        return sb.toString();
    }

    public boolean matches(EnumSet<ReadType> requestTypes)
    {
        // Requested types must equal the collected ones exactly. Asking for READ_XML and IMAGE
        // when only READ_XML entries were added returns false, and so does asking for fewer types
        // than were added.
        if ( !readTypes.equals(requestTypes) )
            return false;

        // Return true if the complete set of requested simple results
        // are available.

        // True when there are no outstanding distinct image/result correspondences.
        if ( hasImageType(readTypes) ) {
            // Every image id referenced by a result must appear among the collected image ids.
            for ( int id : resultImageIds ) {
                if (!imageIds.contains(id))
                    return false;
            }
        }

        // Same check for images-graphics correspondences ...
        if ( hasReadXmlType(readTypes) ) {
            // Every graphic id must appear among the result ids.
            for ( int id : graphicIds ) {
                if (!resultIds.contains(id))
                    return false;
            }
        }

        // Each filter named by an added entry must itself have an entry here, or the collection is
        // still incomplete.
        for (ResultFilter filter : resultFilters ) {
            if (!resultsByFilter.containsKey(filter))
                return false;
        }

        return true;
    }

    public boolean mergeInto(ResultSummary results)
    {
        // Return false if no distinct image/result correspondences are evident.
        boolean correspondenceDetected =
                // Correlate results and graphics
                containsAny(this.resultIds, results.graphicIds)
                // Correlate results and images
                || containsAny(this.imageIds, results.resultImageIds)
                // In-reverse.
                || containsAny(results.resultIds, this.graphicIds)
                || containsAny(results.imageIds, this.resultImageIds)

                || containsAny(this.resultIds, results.resultIds)
                ;

        // Any one of the five overlaps is enough, for example this.resultIds {5} and
        // results.graphicIds {5}; with none, nothing is copied and false is returned.
        if (!correspondenceDetected)
            return false;

        // Entries go into the target through add(), so its id sets and read types grow too, while
        // this summary keeps its own entries.
        for (ResultEntry entry : resultsByFilter.values()) {
            results.add(entry);
        }
        return true;
    }

    @Override
    public String toString() {
       return String.format("SimpleResults=(%s), Contains: Results=%s, Images=%s; RefersTo: Results=%s, Images=%s",
               describe(), resultIdsText(), imageIdsText(), graphicIdsText(), resultImageIdsText());
    }
}
