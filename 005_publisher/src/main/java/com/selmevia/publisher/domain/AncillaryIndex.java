/*
 * Read and updated through HibernateAncillaryIndexDAO, and, as PublisherDAOTest shows, saving an
 * insight media record through SolrServerMediaDAO sets its matching row to status 10 and stamps
 * lastIndexedDate. Rows are looked up by institution, collection, unique collection, media id and
 * entity id, and counted per institution, collection and vcId.
 */
package com.selmevia.publisher.domain;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One media record's entry in the publisher's index queue: which collection (and virtual
 * collection vcId) it belongs to, its indexing status (10 and above: indexed) and when it was last
 * indexed. mediaId and entityId may be null.
 */
@Entity
public class AncillaryIndex
{
    @Id
    @GeneratedValue
    private Long id;
    private String institutionId;
    /**
     * Primitive, so these two ids are never null and read 0 when unset, unlike the boxed mediaId
     * and entityId.
     */
    private long collectionId;
    private long uniqueCollectionId;
    private String vcId;
    private Long mediaId;
    private Long entityId;
    /**
     * Defaults to 0, a not-yet-indexed value; in PublisherDAOTest rows at 1, 3 and 7 count as
     * unindexed and the row at 10 as indexed.
     */
    private int status;
    private boolean recache;
    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastIndexedDate;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getInstitutionId()
    {
        return institutionId;
    }

    public void setInstitutionId(String institutionId)
    {
        this.institutionId = institutionId;
    }

    public long getCollectionId()
    {
        return collectionId;
    }

    public void setCollectionId(long collectionId)
    {
        this.collectionId = collectionId;
    }

    public long getUniqueCollectionId()
    {
        return uniqueCollectionId;
    }

    public void setUniqueCollectionId(long uniqueCollectionId)
    {
        this.uniqueCollectionId = uniqueCollectionId;
    }

    public void setVcId(String vcId)
    {
        this.vcId = vcId;
    }

    public Long getMediaId()
    {
        return mediaId;
    }

    public void setMediaId(Long mediaId)
    {
        this.mediaId = mediaId;
    }

    public void setEntityId(Long entityId)
    {
        this.entityId = entityId;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public boolean getRecache()
    {
        return recache;
    }

    public Date getLastIndexedDate()
    {
        return lastIndexedDate;
    }

    public void setLastIndexedDate(Date lastIndexedDate)
    {
        this.lastIndexedDate = lastIndexedDate;
    }
}
