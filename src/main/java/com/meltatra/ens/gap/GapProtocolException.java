/*
 * Unchecked exception thrown when a reply other than AOK arrives.
 */
package com.meltatra.ens.gap;

public class GapProtocolException extends RuntimeException
{
    public GapProtocolException()
    {
        super();
    }

    public GapProtocolException(String s)
    {
        super(s);
    }
}
