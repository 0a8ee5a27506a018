/*
 * Checked exception for not-found responses; it passes its message and status code unchanged to
 * ResponseStatusException.
 */
package com.solvilio.mxconnect.response.error;

public class NotFoundException extends ResponseStatusException
{
    public NotFoundException(final String message, int responseStatus)
    {
        super(message, responseStatus);
    }
}
