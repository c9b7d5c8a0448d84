package com.selmevia.insight.core.domain.iiif;

import java.util.List;

/**
 * Stand-in for the insight platform's ChangePage: an OrderedCollectionPage of IIIF change
 * discovery, its activities in time order and a link to the previous page.
 */
public class ChangePage extends ChangeObject
{
    private ChangeObject prev;
    private List<ChangeItem> orderedItems;

    public ChangeObject getPrev()
    {
        return prev;
    }

    public List<ChangeItem> getOrderedItems()
    {
        return orderedItems;
    }
}
