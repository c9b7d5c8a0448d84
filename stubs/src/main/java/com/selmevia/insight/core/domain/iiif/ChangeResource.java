package com.selmevia.insight.core.domain.iiif;

/**
 * Stand-in for the insight platform's ChangeResource: a seeAlso entry of a IIIF change-discovery
 * collection, naming a document with its format and the profile it conforms to.
 */
public class ChangeResource extends ChangeObject
{
    private String format;
    private String conformsTo;

    public String getFormat()
    {
        return format;
    }

    public String getConformsTo()
    {
        return conformsTo;
    }
}
