package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the insight platform's MediaCollection: a collection's ids, names, fields and
 * extended properties, serialisable into a distribution.
 */
public class MediaCollection implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum CollectionType
    {
        distribution, standard
    }

    private String id;
    private long collectionId;
    private String collectionName;
    private String collectionType;
    private String standardName;
    private boolean publicCollection;
    private int totalMediaCount;
    private List<MediaField> mediaFields = new ArrayList<MediaField>();
    private ExtendedCollectionProperties extendedCollectionProperties = new SharedExtendedCollectionProperties();

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public long getCollectionId()
    {
        return collectionId;
    }

    public void setCollectionId(long collectionId)
    {
        this.collectionId = collectionId;
    }

    public String getCollectionName()
    {
        return collectionName;
    }

    public void setCollectionName(String collectionName)
    {
        this.collectionName = collectionName;
    }

    public String getCollectionType()
    {
        return collectionType;
    }

    public void setCollectionType(String collectionType)
    {
        this.collectionType = collectionType;
    }

    public String getStandardName()
    {
        return standardName;
    }

    public void setStandardName(String standardName)
    {
        this.standardName = standardName;
    }

    public void setPublicCollection(boolean publicCollection)
    {
        this.publicCollection = publicCollection;
    }

    public int getTotalMediaCount()
    {
        return totalMediaCount;
    }

    public void setTotalMediaCount(int totalMediaCount)
    {
        this.totalMediaCount = totalMediaCount;
    }

    public List<MediaField> getMediaFields()
    {
        return mediaFields;
    }

    public ExtendedCollectionProperties getExtendedCollectionProperties()
    {
        return extendedCollectionProperties;
    }
}
