package com.selmevia.insight.core.domain;

import java.net.URI;

/**
 * Stand-in for the insight platform's ManifestIdMap: ties a IIIF manifest uri in a collection to
 * the numeric id its media record is filed under, the institution (the manifest's host) and
 * whether the collection still lists it.
 */
public class ManifestIdMap
{
    public enum Status
    {
        INACTIVE(0), ACTIVE(1);

        private final int code;

        Status(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    private Long id;
    private String collectionId;
    private String uri;
    private String institutionId;
    private int status = Status.ACTIVE.getCode();

    public ManifestIdMap()
    {
    }

    public ManifestIdMap(String collectionId, String uri)
    {
        this.collectionId = collectionId;
        this.uri = uri;
        this.institutionId = URI.create(uri).getHost();
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getCollectionId()
    {
        return collectionId;
    }

    public void setCollectionId(String collectionId)
    {
        this.collectionId = collectionId;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public String getInstitutionId()
    {
        return institutionId;
    }

    public void setInstitutionId(String institutionId)
    {
        this.institutionId = institutionId;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }
}
