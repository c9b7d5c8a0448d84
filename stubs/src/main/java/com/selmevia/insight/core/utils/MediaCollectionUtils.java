package com.selmevia.insight.core.utils;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.iiif.ChangeCollection;

import de.digitalcollections.iiif.model.sharedcanvas.Collection;

/**
 * Stand-in for the insight platform's MediaCollectionUtils: a collection record made from a IIIF
 * source, identified by the source's uri.
 */
public class MediaCollectionUtils
{
    public static MediaCollection mapFrom(ChangeCollection cc)
    {
        return mapFrom(cc.getId(), cc.getId());
    }

    public static MediaCollection mapFrom(Collection c)
    {
        String uri = c.getIdentifier().toString();
        return mapFrom(uri, c.getLabel() != null ? c.getLabelString() : uri);
    }

    private static MediaCollection mapFrom(String uri, String name)
    {
        MediaCollection mc = new MediaCollection();
        mc.setId(uri);
        mc.setCollectionName(name);
        return mc;
    }
}
