/*
 * Checked exception for unauthorized responses; it passes its message and status code unchanged to
 * ResponseStatusException.
 */
package com.solvilio.mxconnect.response.error;

public class UnauthorizedException extends ResponseStatusException
{
    public UnauthorizedException(final String message, int responseStatus)
    {
        super(message, responseStatus);
    }
}
