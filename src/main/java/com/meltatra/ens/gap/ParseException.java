/*
 * Unchecked exception that GapReader throws when a payload ends early.
 */
package com.meltatra.ens.gap;

public class ParseException extends RuntimeException
{
    public ParseException()
    {
        super();
    }

    public ParseException(String s)
    {
        super(s);
    }
}
