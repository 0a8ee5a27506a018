/*
 * Key that names a result item by read type and id. It is used in sets and as a map key, so equals
 * and hashCode rest on the same two fields.
 */
package com.solvilio.mxconnect.result.model;

import com.solvilio.mxconnect.connection.ReadType;

/**
 * Names one result item by its read type and id (the image id for images and graphics); equal
 * filters name the same item.
 */
public final class ResultFilter {

    private final ReadType readType;
    private final int id;

    ResultFilter(ReadType readType, int id)
    {
        this.readType = readType;
        this.id = id;
    }

    public ReadType getReadType()
    {
        return readType;
    }

    public int getId()
    {
        return id;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ResultFilter))
            return false;
        ResultFilter other = (ResultFilter) o;
        return readType == other.readType && id == other.id;
    }

    @Override
    public int hashCode()
    {
        // Agrees with equals: two filters for IMAGE with id 4 give the same hash, since an enum
        // constant's hash stays fixed for the run.
        return 31 * readType.hashCode() + id;
    }
}
