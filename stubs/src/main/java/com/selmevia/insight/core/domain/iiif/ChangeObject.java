package com.selmevia.insight.core.domain.iiif;

/**
 * Stand-in for the insight platform's ChangeObject: a reference in IIIF change-discovery JSON (a
 * page, or the manifest an activity is about), by its "id".
 */
public class ChangeObject
{
    private String id;

    public String getId()
    {
        return id;
    }
}
