package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.lucene.LuceneResultProcessor;

import java.util.List;

/**
 * Stand-in for the insight platform's MediaResultProcessor: one hit per media whose documents were
 * found, named by the documents' mediaId.
 */
public class MediaResultProcessor extends LuceneResultProcessor {

    /**
     * valueDelimeter: delimiters for joining multi-valued text; hits keep Solr's values as they are.
     */
    public MediaResultProcessor(List<String> valueDelimeter) {
    }

    @Override
    protected String resultIdField() {
        return "mediaId";
    }
}
