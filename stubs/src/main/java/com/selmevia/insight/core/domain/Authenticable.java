package com.selmevia.insight.core.domain;

/**
 * Stand-in for the insight platform's Authenticable: whoever a search is made for.
 */
public interface Authenticable {
}
