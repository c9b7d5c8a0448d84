package com.selmevia.publisher.distribution.dao;

import com.selmevia.publisher.common.dao.GenericDAO;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

/**
 * Stored IIIF task logs.
 */
public interface IiifTaskLogDAO extends GenericDAO<IiifTaskLog, Long>
{
}
