package com.selmevia.publisher.distribution;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.File;
import java.util.List;

/**
 * A media collection packed for moving between servers: one collection entry (its name starts
 * with "collection") and the collection's media record entries. What is read takes the
 * institution and collection ids set here.
 */
public interface CollectionDistribution
{
    public void setInstitutionId(String institutionId);

    public void setCollectionId(long collectionId);

    public void setUniqueCollectionId(long uniqueCollectionId);

    /**
     * Opens the distribution for reading.
     */
    public void initInput();

    /**
     * The names of all entries, the collection entry among them, in name order.
     */
    public List<String> entryNames();

    public MediaCollection readMediaCollection();

    public PublisherMedia readMediaRecord(String entryName);

    /**
     * The media record at that place (from 0) among the media record entries.
     */
    public PublisherMedia readMediaRecord(int index);

    public PublisherMedia readMediaRecord(File file);
}
