package com.selmevia.insight.core.lucene;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchResult;

import java.util.List;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * Stand-in for the insight platform's LuceneResultProcessor: turns the documents a search found
 * into a search result, one hit for each distinct result id, in the order found.
 */
public abstract class LuceneResultProcessor {

    /**
     * collectionLimit: the collections the search was limited to; the hits are the documents as
     * found, so it does not change them.
     */
    public LuceneSearchResult processSolrDocumentList(SolrDocumentList docs, List<MediaCollection> collectionLimit) {
        LuceneSearchResult result = new LuceneSearchResult(docs.getNumFound());
        for (SolrDocument doc : docs) {
            String id = String.valueOf(doc.getFieldValue(resultIdField()));
            if (!result.getIds().contains(id)) {
                result.getIds().add(id);
                result.getHits().add(doc);
            }
        }
        return result;
    }

    /**
     * The document field that names what a hit is.
     */
    protected abstract String resultIdField();
}
