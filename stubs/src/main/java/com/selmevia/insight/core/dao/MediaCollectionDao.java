package com.selmevia.insight.core.dao;

/**
 * Stand-in for the insight platform's MediaCollectionDao: the importers only hold one.
 */
public interface MediaCollectionDao
{
}
