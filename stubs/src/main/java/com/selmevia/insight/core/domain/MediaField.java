package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * Stand-in for the insight platform's MediaField: one named field of a collection's records.
 */
public class MediaField implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String displayName;

    public MediaField()
    {
    }

    public MediaField(String fieldName, String displayName)
    {
        this.fieldName = fieldName;
        this.displayName = displayName;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
