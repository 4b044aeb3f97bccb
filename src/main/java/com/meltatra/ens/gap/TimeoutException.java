/*
 * Unchecked exception for a timeout, carrying an optional message.
 */
package com.meltatra.ens.gap;

public class TimeoutException extends RuntimeException
{
    public TimeoutException()
    {
        super();
    }

    public TimeoutException(String s)
    {
        super(s);
    }
}
