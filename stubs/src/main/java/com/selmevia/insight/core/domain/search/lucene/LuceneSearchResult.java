package com.selmevia.insight.core.domain.search.lucene;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the insight platform's LuceneSearchResult: the ids a search found, in order, each
 * with its document's fields, and the number of documents that matched.
 */
public class LuceneSearchResult {

    protected long totalCount;
    protected List<String> ids = new ArrayList<String>();
    protected List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();

    public LuceneSearchResult() {
    }

    public LuceneSearchResult(long totalCount) {
        this.totalCount = totalCount;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public List<String> getIds() {
        return ids;
    }

    public List<Map<String, Object>> getHits() {
        return hits;
    }

    @Override
    public String toString() {
        return totalCount + " found: " + ids;
    }
}
