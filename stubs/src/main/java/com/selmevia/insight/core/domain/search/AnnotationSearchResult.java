package com.selmevia.insight.core.domain.search;

/**
 * Stand-in for the insight platform's AnnotationSearchResult: what an annotation search found.
 */
public interface AnnotationSearchResult {
}
