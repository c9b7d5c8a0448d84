/*
 * Declares the persistence contract for publisher annotations: lookups by annotation URI, media id
 * and URI batches, deletions by collection, media group, media or URI list, and counts per
 * collection or media.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherAnnotation;

import java.util.List;

public interface AnnotationDAO extends GenericDAO<PublisherAnnotation, Long> {

    PublisherAnnotation findByAnnotationUri(String uri);

    List<PublisherAnnotation> findByMediaId(String mediaId);

    void deleteByCollectionId(String id);

    void deleteByMediaGroupId(Long id);

    void deleteByMediaId(String id);

    long getCountByCollectionId(String collectionId);

    long getCountByMediaId(String mediaId);

    List<PublisherAnnotation> findByUriList(List<String> childUriList,  int rows);

    void deleteByUriList(List<String> uriList);
}
