package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.search.AnnotationSearchResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the insight platform's LuceneAnnotationSearchResult: the annotations a search found,
 * with the criteria searched and the fields to show.
 */
public class LuceneAnnotationSearchResult extends LuceneSearchResult implements AnnotationSearchResult {

    private List<String> displayAttributeNames = new ArrayList<String>();
    private MediaSearchCriteria searchCriteria;

    public LuceneAnnotationSearchResult() {
    }

    public LuceneAnnotationSearchResult(LuceneSearchResult result) {
        super(result.getTotalCount());
        ids.addAll(result.getIds());
        hits.addAll(result.getHits());
    }

    public void addDisplayAttributeName(String name) {
        displayAttributeNames.add(name);
    }

    public void setSearchCriteria(MediaSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }
}
