/*
 * Counts attempts for the single URI it currently tracks: recording a try for a different URI
 * discards the old count and starts over at one.
 */
package com.solvilio.mxconnect.history.model;

import java.util.Objects;

/** This class represents the number of times a specific URI has been tried. */
public class UpdateTry {
    public static final int MAX_TRIES = 3;

    private String uri;
    private int numberOfTries;

    public UpdateTry(String uri) {
        this.uri = uri;
        // Starts at 1 because the object is created when the first try is made.
        this.numberOfTries = 1;
    }

    public boolean isMaxTriesReached(String uri) {
        // The stored uri must be non-null, since equals is called on it. The method returns true
        // only at three or more tries of that exact URI.
        return this.uri.equals(uri) && numberOfTries >= MAX_TRIES;
    }

    /**
     * For example, new UpdateTry(A) followed by recordTry(A) twice reaches 3, which is the
     * maximum. A later recordTry(B) switches to B with a count of 1.
     */
    public void recordTry(String uri) {
        if (this.uri.equals(uri)) {
            numberOfTries++;
        } else {
            this.uri = uri;
            this.numberOfTries = 1;
        }
    }

    // Object

    @Override
    public boolean equals(/*nullable*/Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpdateTry updateTry = (UpdateTry) o;
        return numberOfTries == updateTry.numberOfTries && uri.equals(updateTry.uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, numberOfTries);
    }

    @Override
    public String toString() {
        return "UpdateTry{" + "uri='" + uri + '\'' + ", numberOfTries=" + numberOfTries + '}';
    }
}
