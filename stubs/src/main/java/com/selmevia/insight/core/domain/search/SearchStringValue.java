package com.selmevia.insight.core.domain.search;

/**
 * Stand-in for the insight platform's SearchStringValue: a text searched for, in the Lucene query
 * syntax (words, "phrases", word~ for a fuzzy match).
 */
public class SearchStringValue implements SearchValue {

    private final String stringValue;

    public SearchStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
