package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.lucene.LuceneResultProcessor;

import java.util.List;

/**
 * Stand-in for the insight platform's AnnotationResultProcessor: one hit per annotation found.
 */
public class AnnotationResultProcessor extends LuceneResultProcessor {

    /**
     * valueDelimeter: delimiters for joining multi-valued text; hits keep Solr's values as they are.
     */
    public AnnotationResultProcessor(List<String> valueDelimeter) {
    }

    @Override
    protected String resultIdField() {
        return "id";
    }
}
