package com.luna.las;

/**
 * Stand-in for the las server's LASException: an error of a las service, keyed by a message key.
 * Unchecked, as its callers throw it where nothing declares it.
 */
public class LASException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public LASException(String message)
    {
        super(message);
    }
}
