package com.selmevia.insight.core.domain.iiif;

import java.util.List;

/**
 * Stand-in for the insight platform's ChangeCollection: the OrderedCollection of IIIF change
 * discovery, with its last page, its number of activities and its seeAlso documents.
 */
public class ChangeCollection extends ChangeObject
{
    private ChangeObject last;
    private int totalItems;
    private List<ChangeResource> seeAlso;

    public ChangeObject getLast()
    {
        return last;
    }

    public int getTotalItems()
    {
        return totalItems;
    }

    public List<ChangeResource> getSeeAlso()
    {
        return seeAlso;
    }
}
