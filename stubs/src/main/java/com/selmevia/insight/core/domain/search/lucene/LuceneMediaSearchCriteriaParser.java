package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the insight platform's LuceneMediaSearchCriteriaParser: the index fields a media
 * search sorts on.
 */
public class LuceneMediaSearchCriteriaParser {

    private static final LuceneMediaSearchCriteriaParser INSTANCE = new LuceneMediaSearchCriteriaParser();

    public static LuceneMediaSearchCriteriaParser getInstance() {
        return INSTANCE;
    }

    /**
     * Each sort field is sorted on its _sortable copy, which every field has whatever the collection.
     */
    public List<String> getSortFieldNames(MediaSearchCriteria criteria, MediaCollection collection) {
        List<String> names = new ArrayList<String>();
        for (String field : criteria.getSortFields()) {
            names.add(field + "_sortable");
        }
        return names;
    }
}
