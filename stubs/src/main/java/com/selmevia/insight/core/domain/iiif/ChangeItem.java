package com.selmevia.insight.core.domain.iiif;

/**
 * Stand-in for the insight platform's ChangeItem: one activity (Create, Update, Delete, ...) of a
 * IIIF change-discovery page, with the object it is about and its end time.
 */
public class ChangeItem
{
    private String type;
    private ChangeObject object;
    private String endTime;

    public String getType()
    {
        return type;
    }

    public ChangeObject getObject()
    {
        return object;
    }

    public String getEndTime()
    {
        return endTime;
    }
}
