/*
 * Adds to the generic operations: media lookups by media id, URI list and collection, a count and
 * deletes by collection and URI list, and list forms of save and delete.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.List;

/**
 * Media records in the index.
 */
public interface MediaDAO extends GenericDAO<PublisherMedia, Long>
{
    PublisherMedia findByMediaId(String mediaId);

    List<PublisherMedia> findByUriList(List<String> uriList, int rows);

    List<PublisherMedia> findByCollectionId(String collectionId);

    void deleteByCollectionId(String collectionId);

    long getCountByCollectionId(String collectionId);

    void deleteByUriList(List<String> uriList);

    List<PublisherMedia> save(List<PublisherMedia> entities);

    void delete(List<PublisherMedia> entities);
}
