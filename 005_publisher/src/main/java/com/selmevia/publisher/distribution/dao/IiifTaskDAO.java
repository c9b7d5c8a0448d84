package com.selmevia.publisher.distribution.dao;

import com.selmevia.publisher.common.dao.GenericDAO;
import com.selmevia.publisher.distribution.task.IiifTask;

/**
 * Stored IIIF tasks, in a transaction the caller begins and commits.
 */
public interface IiifTaskDAO extends GenericDAO<IiifTask, Long>
{
    void beginTransaction();

    void commitTransaction();
}
