package com.selmevia.publisher.distribution;

/**
 * A IIIF import or scheduling step that could not be done.
 */
public class IiifException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public IiifException(String message)
    {
        super(message);
    }

    public IiifException(Throwable cause)
    {
        super(cause);
    }

    public IiifException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
