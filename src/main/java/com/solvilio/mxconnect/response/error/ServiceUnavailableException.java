/*
 * Checked exception for service-unavailable responses; it passes its message and status code
 * unchanged to ResponseStatusException.
 */
package com.solvilio.mxconnect.response.error;

public class ServiceUnavailableException extends ResponseStatusException
{
    public ServiceUnavailableException(final String message, int responseStatus)
    {
        super(message, responseStatus);
    }
}
