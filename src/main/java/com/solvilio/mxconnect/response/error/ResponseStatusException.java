/*
 * Base of the status exceptions; a status of 404 yields the exception text "Response status: 404".
 */
package com.solvilio.mxconnect.response.error;

public class ResponseStatusException extends ResultException
{
    public ResponseStatusException(final String message, int responseStatus)
    {
        super("Response status: " + responseStatus);
    }
}
