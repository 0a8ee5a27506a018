/*
 * Checked exception for forbidden responses; it passes its message and status code unchanged to
 * ResponseStatusException.
 */
package com.solvilio.mxconnect.response.error;

public class ForbiddenException extends ResponseStatusException
{
    public ForbiddenException(final String message, int responseStatus)
    {
        super(message, responseStatus);
    }
}
