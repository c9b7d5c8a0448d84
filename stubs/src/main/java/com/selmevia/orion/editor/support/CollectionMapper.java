package com.selmevia.orion.editor.support;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.orion.editor.domain.Schema;

import org.dom4j.Element;

/**
 * Stand-in for the orion editor's CollectionMapper: a collection record made from a schema, its id
 * and name from the root element's attributes and a media field per "field" element under the root.
 */
public class CollectionMapper
{
    public static MediaCollection createMediaCollection(Schema schema)
    {
        Element root = schema.getDocument().getRootElement();
        MediaCollection mc = new MediaCollection();
        mc.setId(root.attributeValue("id"));
        mc.setCollectionName(root.attributeValue("name"));
        for (Element f : root.elements("field"))
        {
            mc.getMediaFields().add(new MediaField(f.attributeValue("name"), f.attributeValue("displayName")));
        }
        return mc;
    }
}
