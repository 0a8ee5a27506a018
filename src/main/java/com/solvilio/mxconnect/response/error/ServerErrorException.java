/*
 * Checked exception for server-error responses; it passes its message and status code unchanged to
 * ResponseStatusException.
 */
package com.solvilio.mxconnect.response.error;

public class ServerErrorException extends ResponseStatusException
{
    public ServerErrorException(final String message, int responseStatus)
    {
        super(message, responseStatus);
    }
}
