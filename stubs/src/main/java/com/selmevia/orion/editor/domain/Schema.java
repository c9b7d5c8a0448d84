package com.selmevia.orion.editor.domain;

import org.dom4j.Document;

/**
 * Stand-in for the orion editor's Schema: a collection schema held as an XML document, e.g.
 * {@code <schema id="maps" name="Maps"><field name="creator" displayName="Creator"/></schema>}.
 */
public class Schema
{
    private final Document document;

    public Schema(Long id, Document document)
    {
        this.document = document;
    }

    public Document getDocument()
    {
        return document;
    }

    public String toXML()
    {
        return document.asXML();
    }
}
