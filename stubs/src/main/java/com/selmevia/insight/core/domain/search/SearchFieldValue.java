package com.selmevia.insight.core.domain.search;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the insight platform's SearchFieldValue: the values searched for in one field.
 */
public class SearchFieldValue {

    private final String fieldName;
    private final List<SearchValue> searchValues;

    public SearchFieldValue(String fieldName, SearchValue... searchValues) {
        this.fieldName = fieldName;
        this.searchValues = Arrays.asList(searchValues);
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<SearchValue> getSearchValues() {
        return searchValues;
    }
}
