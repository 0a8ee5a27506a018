/*
 * Root checked exception of the response errors, carrying only a message.
 */
package com.solvilio.mxconnect.response.error;

public class ResultException extends Exception
{
    public ResultException(final String message)
    {
        super(message);
    }
}
