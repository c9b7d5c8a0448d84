/*
 * Declares the data access for AncillaryIndex entries, keyed by Long ids through GenericDAO,
 * adding transaction bounds, entry lookups and indexed and unindexed counts.
 */
package com.selmevia.publisher.dao;

import com.selmevia.publisher.common.dao.GenericDAO;
import com.selmevia.publisher.domain.AncillaryIndex;

import java.util.List;
import java.util.Map;

/**
 * AncillaryIndex rows: lookups by media, the unindexed entries and their counts. Callers wrap
 * writes in beginTransaction and commitTransaction.
 */
public interface AncillaryIndexDAO extends GenericDAO<AncillaryIndex, Long> {

    void beginTransaction();

    void commitTransaction();

    AncillaryIndex findEntryByMedia(String institutionId, long collectionId, long uniqueCollectionId, long mediaId, long entityId);

    /**
     * Unindexed entries are looked up by institution and collection id together with either the
     * numeric unique collection id or the vcId string; both counts take the vcId form.
     */
    List<AncillaryIndex> findUnindexedEntries(String institutionId, long collectionId, long uniqueCollectionId);

    List<AncillaryIndex> findUnindexedEntries(String institutionId, long collectionId, String vcId);

    Map<String, Long> unindexedCountMap();

    Map<String, Long> unarchivedCountMap();

    long numberOfIndexedEntries(String institutionId, long collectionId, String vcId);

    long numberOfUnindexedEntries(String institutionId, long collectionId, String vcId);
}
