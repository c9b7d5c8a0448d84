package com.selmevia.insight.core.dao;

/**
 * Stand-in for the insight platform's MediaSearchDao: the importers only hold one.
 */
public interface MediaSearchDao
{
}
