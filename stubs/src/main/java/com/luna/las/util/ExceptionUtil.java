package com.luna.las.util;

import com.luna.las.LASException;

/**
 * Stand-in for the las server's ExceptionUtil: throws an LASException for a message key.
 */
public class ExceptionUtil
{
    public static void throwLASException(String key, String message)
    {
        throw new LASException(key + ": " + message);
    }
}
