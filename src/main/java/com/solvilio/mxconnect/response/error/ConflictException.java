/*
 * Checked exception for conflict responses; it passes its message and status code unchanged to
 * ResponseStatusException.
 */
package com.solvilio.mxconnect.response.error;

public class ConflictException extends ResponseStatusException
{
    public ConflictException(final String message, int responseStatus)
    {
        super(message, responseStatus);
    }
}
