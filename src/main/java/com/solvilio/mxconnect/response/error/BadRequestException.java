/*
 * Checked exception for bad-request responses; it passes its message and status code unchanged to
 * ResponseStatusException.
 */
package com.solvilio.mxconnect.response.error;

public class BadRequestException extends ResponseStatusException
{
    public BadRequestException(final String message, int responseStatus)
    {
        super(message, responseStatus);
    }
}
