package com.selmevia.insight.core.domain.search;

/**
 * Stand-in for the insight platform's SearchValue: one value searched for in a field.
 */
public interface SearchValue {
}
