package com.selmevia.insight.core.domain;

import java.sql.Timestamp;

/**
 * Stand-in for the insight platform's SharedExtendedCollectionProperties: adds the time of the
 * last activity an import processed.
 */
public class SharedExtendedCollectionProperties extends ExtendedCollectionProperties
{
    private static final long serialVersionUID = 1L;

    private Timestamp lastProcessed;

    public Timestamp getLastProcessed()
    {
        return lastProcessed;
    }

    public void setLastProcessed(Timestamp lastProcessed)
    {
        this.lastProcessed = lastProcessed;
    }
}
